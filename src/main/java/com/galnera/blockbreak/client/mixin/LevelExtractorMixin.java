package com.galnera.blockbreak.client.mixin;

import com.galnera.blockbreak.client.anim.BreakPreview;

import java.util.List;

import net.minecraft.client.Camera;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.extract.LevelExtractor;
import net.minecraft.client.renderer.state.level.BlockBreakingRenderState;
import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Merges the break preview onto the vanilla break overlay.
 *
 * <p>Injects at the tail of {@code LevelExtractor.extractBlockDestroyAnimation}, after vanilla has
 * built {@code levelRenderState.blockBreakingRenderStates}, and appends the preview entries into that
 * same list, so they are drawn by the unchanged vanilla render path.
 *
 * <p>At most 128 preview entries are appended per extraction.
 */
@Mixin(LevelExtractor.class)
public abstract class LevelExtractorMixin {

    @Unique private static final double blockbreak$NEAR_FIELD_BLOCKS = 2.5;
    /**
     * Compared against squared distances so no square root is needed; 2.5 blocks gives 6.25.
     */
    @Unique private static final double blockbreak$NEAR_FIELD_SQ =
            blockbreak$NEAR_FIELD_BLOCKS * blockbreak$NEAR_FIELD_BLOCKS;

    @Inject(method = "extractBlockDestroyAnimation(Lnet/minecraft/client/Camera;Lnet/minecraft/client/renderer/state/level/LevelRenderState;)V",
            at = @At("TAIL"))
    private void blockbreak$appendPreview(Camera camera, LevelRenderState levelRenderState, CallbackInfo ci) {
        BreakPreview preview = BreakPreview.get();
        List<BlockBreakingRenderState> snapshot = preview.snapshot();
        int candidates = snapshot.size();
        // An empty snapshot returns here, so recordSubmitted is not called for that extraction.
        if (candidates == 0) return;

        // Entries are added to vanilla's own list in place and are drawn after the vanilla entries
        // already in it.
        List<BlockBreakingRenderState> out = levelRenderState.blockBreakingRenderStates;
        // Cells within the 2.5-block near field of the camera are always kept; cells beyond it are
        // kept only if their centre lies inside the view frustum.
        Frustum frustum = camera.getCullFrustum();
        Vec3 cam = camera.position();
        double cx = cam.x(), cy = cam.y(), cz = cam.z();
        int submitted = 0;
        // Only appended entries count toward the cap of 128. Once it is reached, the remaining
        // snapshot entries are not examined.
        for (int i = 0; i < candidates && submitted < 128; i++) {
            BlockBreakingRenderState entry = snapshot.get(i);
            BlockPos p = entry.blockPos();
            // Tests the block centre: a block at (3, 64, -2) is tested at (3.5, 64.5, -1.5).
            double bx = p.getX() + 0.5, by = p.getY() + 0.5, bz = p.getZ() + 0.5;
            double dx = bx - cx, dy = by - cy, dz = bz - cz;
            // An entry is dropped only when it is both farther than the near field and outside the
            // frustum.
            if (dx * dx + dy * dy + dz * dz > blockbreak$NEAR_FIELD_SQ && !frustum.pointInFrustum(bx, by, bz)) {
                continue; // beyond the near field AND off-screen — nothing to see
            }
            out.add(entry);
            submitted++;
        }
        // Report how many preview entries were actually appended.
        preview.recordSubmitted(submitted);
    }
}
