/*
 * Reports blocks that a player breaks successfully to BlockBreakServer. The state at the target
 * position is captured at the head of destroyBlock and used at its return, because by then the
 * block has been removed. The handler is called only when the captured state was not air and
 * destroyBlock returned true.
 */
package com.galnera.blockbreak.mixin;

import com.galnera.blockbreak.server.BlockBreakServer;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.ServerPlayerGameMode;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ServerPlayerGameMode.class)
public abstract class ServerPlayerGameModeMixin {
    @Shadow
    protected ServerLevel level;
    @Shadow
    @Final
    protected ServerPlayer player;

    /**
     * Holds a state only for the span of one destroyBlock call and is reset to null on return.
     */
    @Unique
    private BlockState blockbreak$destroyed;

    @Inject(method = "destroyBlock", at = @At("HEAD"))
    private void blockbreak$captureState(BlockPos pos, CallbackInfoReturnable<Boolean> cir) {
        this.blockbreak$destroyed = this.level.getBlockState(pos);
    }

    @Inject(method = "destroyBlock", at = @At("RETURN"))
    private void blockbreak$onDestroyed(BlockPos pos, CallbackInfoReturnable<Boolean> cir) {
        BlockState destroyed = this.blockbreak$destroyed;
        this.blockbreak$destroyed = null;
        // Air means there was no block to break, and null means nothing was captured for this
        // return.
        if (destroyed == null || destroyed.isAir()) {
            return;
        }
        if (cir.getReturnValueZ()) {
            BlockBreakServer.onBlockDestroyed(this.level, this.player, pos, destroyed);
        }
    }
}
