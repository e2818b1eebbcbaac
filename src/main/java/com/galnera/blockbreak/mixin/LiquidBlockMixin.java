/*
 * Passes a liquid that a player picks up on the server to the rule handling in BlockBreakServer.
 */
package com.galnera.blockbreak.mixin;

import com.galnera.blockbreak.server.BlockBreakServer;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(LiquidBlock.class)
public abstract class LiquidBlockMixin {
    // A successful liquid pickup by a player on the server applies the rule for that liquid block.
    @Inject(method = "pickupBlock", at = @At("RETURN"))
    private void blockbreak$onPickup(LivingEntity picker, LevelAccessor level, BlockPos pos, BlockState state,
            CallbackInfoReturnable<ItemStack> cir) {
        // An empty returned stack means nothing was picked up, and non-server levels are ignored.
        // The state parameter is the liquid as it was before pickup, and its block is what gets
        // passed on.
        if (cir.getReturnValue().isEmpty() || !(level instanceof ServerLevel)) {
            return;
        }
        // Pickups by living entities that are not server players trigger no rule.
        if (picker instanceof ServerPlayer player) {
            BlockBreakServer.applyRule(state.getBlock(), pos, player);
        }
    }
}
