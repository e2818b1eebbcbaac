package com.galnera.blockbreak.client.mixin;

import com.galnera.blockbreak.client.ClientSweepScheduler;
import com.galnera.blockbreak.client.anim.BreakPreview;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Captures the broken block's state at the start of {@code destroyBlock}, and on success hands its
 * block to {@link ClientSweepScheduler#apply}.
 *
 * <p>Also drives the break preview: while a break continues, the current destroy target is observed;
 * when the break is not in progress or is stopped, the preview is cleared.
 */
@Mixin(MultiPlayerGameMode.class)
public abstract class MultiPlayerGameModeMixin {

    @Shadow private BlockPos destroyBlockPos;
    @Shadow private boolean isDestroying;

    // Block state captured at the start of destroyBlock, consumed by the RETURN injector below.
    @Unique private BlockState blockbreak$destroyed;

    /** Captures the exact block state about to be broken. */
    @Inject(method = "destroyBlock", at = @At("HEAD"))
    private void blockbreak$captureState(BlockPos pos, CallbackInfoReturnable<Boolean> cir) {
        ClientLevel level = Minecraft.getInstance().level;
        // With no level loaded this stores null, and the RETURN injector then does nothing.
        blockbreak$destroyed = (level == null) ? null : level.getBlockState(pos);
    }

    /** Runs the sweep using the remembered block when the break succeeded. */
    @Inject(method = "destroyBlock", at = @At("RETURN"))
    private void blockbreak$predict(BlockPos pos, CallbackInfoReturnable<Boolean> cir) {
        BlockState destroyed = blockbreak$destroyed;
        // The field is cleared before any early return, so each capture is used by at most one
        // return.
        blockbreak$destroyed = null; // cleared so a later call never sees a stale state
        // A captured air state gives no block to sweep, so the scheduler is not called.
        if (destroyed == null || destroyed.isAir()) {
            return;
        }
        // Reads the boolean that destroyBlock returned. The sweep runs only when the break
        // reported success.
        if (cir.getReturnValueZ()) {
            ClientSweepScheduler.get().apply(destroyed.getBlock());
        }
    }

    /**
     * A break continued on a held tick: observe the current destroy target while destroying,
     * otherwise clear the preview.
     */
    @Inject(method = "continueDestroyBlock(Lnet/minecraft/core/BlockPos;Lnet/minecraft/core/Direction;)Z", at = @At("RETURN"))
    private void blockbreak$observeBreak(BlockPos pos, Direction direction, CallbackInfoReturnable<Boolean> cir) {
        // These fields are read at RETURN, so they hold the values vanilla left after this tick's
        // update.
        if (!isDestroying) {
            // Not breaking: drop the preview so no stale partial crack lingers.
            BreakPreview.get().clear();
            return;
        }
        // Observes the tracked destroy target rather than the pos argument, which may differ from
        // it.
        BreakPreview.get().observe(destroyBlockPos);
    }

    /** A break stops; drop the preview so no partial crack lingers. */
    @Inject(method = "stopDestroyBlock()V", at = @At("HEAD"))
    private void blockbreak$stopPreview(CallbackInfo ci) {
        // Runs at HEAD, so the preview is cleared before vanilla's stop logic executes.
        BreakPreview.get().clear();
    }
}
