/*
 * Finds which block types an explosion actually destroyed and reports them together. At the head
 * of interactWithBlocks it records each affected position that holds a non-air block whose type
 * the rule set does not contain, along with that type. At return it keeps each recorded type whose
 * position is now air, with no duplicates. Those types go to BlockBreakServer.applyRules at the
 * explosion centre, attributed to a player only when the indirect source is one. The unique fields
 * carry this state from one injection to the other within a single call.
 */
package com.galnera.blockbreak.mixin;

import com.galnera.blockbreak.rule.RuleSet;
import com.galnera.blockbreak.server.BlockBreakServer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ServerExplosion;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ServerExplosion.class)
public abstract class ServerExplosionMixin {
    @Shadow
    @Final
    private ServerLevel level;

    @Shadow
    @Final
    private Vec3 center;

    /**
     * Null when nothing was captured, and cleared at every return so that a later call does not
     * see earlier positions.
     */
    @Unique
    private BlockPos[] blockbreak$candidates;
    @Unique
    private Block[] blockbreak$before;
    /**
     * Number of filled leading entries in both arrays. The arrays are sized to the whole list, so
     * trailing slots may be unused.
     */
    @Unique
    private int blockbreak$candidateCount;

    @Shadow
    public abstract LivingEntity getIndirectSourceEntity();

    // Records the non-air blocks not yet covered by a rule before the explosion affects them.
    @Inject(method = "interactWithBlocks(Ljava/util/List;)V", at = @At("HEAD"))
    private void blockbreak$captureCandidates(List<BlockPos> toBlow, CallbackInfo ci) {
        int listSize = toBlow.size();
        // An empty list leaves the fields at the null and 0 set by the previous return.
        if (listSize == 0) {
            return;
        }

        BlockPos[] candidates = new BlockPos[listSize];
        Block[] beforeBlock = new Block[listSize];
        int candidateCount = 0;
        RuleSet rules = BlockBreakServer.rules();

        for (BlockPos pos : toBlow) {
            BlockState state = this.level.getBlockState(pos);
            if (state.isAir()) {
                continue;
            }

            Block block = state.getBlock();
            // Types the rule set already contains are not captured, so this mixin never reports
            // them again.
            if (rules.contains(block)) {
                continue;
            }

            // Copied with immutable() so the stored position cannot change if the list reuses
            // mutable positions.
            candidates[candidateCount] = pos.immutable();
            beforeBlock[candidateCount] = block;
            candidateCount++;
        }

        // Fields are written only when at least one candidate exists.
        if (candidateCount > 0) {
            this.blockbreak$candidates = candidates;
            this.blockbreak$before = beforeBlock;
            this.blockbreak$candidateCount = candidateCount;
        }
    }

    @Inject(method = "interactWithBlocks(Ljava/util/List;)V", at = @At("RETURN"))
    private void blockbreak$banDestroyed(List<BlockPos> toBlow, CallbackInfo ci) {
        BlockPos[] candidates = this.blockbreak$candidates;
        Block[] beforeBlock = this.blockbreak$before;
        int candidateCount = this.blockbreak$candidateCount;

        // Cleared before any early return so that the next explosion on this instance starts
        // empty.
        this.blockbreak$candidates = null;
        this.blockbreak$before = null;
        this.blockbreak$candidateCount = 0;

        if (candidateCount == 0) {
            return;
        }

        List<Block> destroyed = new ArrayList<>();
        for (int i = 0; i < candidateCount; i++) {
            Block beforeBlockAtIndex = beforeBlock[i];
            // Each type is added once: three destroyed stone positions yield a single stone entry.
            // A candidate counts as destroyed when its position is air afterwards.
            if (!destroyed.contains(beforeBlockAtIndex) && this.level.getBlockState(candidates[i]).isAir()) {
                destroyed.add(beforeBlockAtIndex);
            }
        }

        if (destroyed.isEmpty()) {
            return;
        }

        // A missing source or a non-player source is passed as null.
        ServerPlayer player = this.getIndirectSourceEntity() instanceof ServerPlayer p ? p : null;
        // Block position containing the explosion centre, found by rounding each coordinate down.
        BlockPos pos = BlockPos.containing(this.center);

        BlockBreakServer.applyRules(destroyed, pos, player);
    }
}
