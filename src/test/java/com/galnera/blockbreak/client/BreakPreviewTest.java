/*
 * Drives a client joined to the test server through repeated destroy steps and checks what
 * BreakPreview publishes each client tick and what the level extractor yields as crack entries.
 * Each snapshot must hold only stone, nearest first, at the current stage. Starting on another
 * block, returning, or stopping the break must empty or refill the snapshot.
 */
package com.galnera.blockbreak.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galnera.blockbreak.TestServer;
import com.galnera.blockbreak.client.anim.BreakPreview;

import java.util.List;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.extract.LevelExtractor;
import net.minecraft.client.renderer.state.level.BlockBreakingRenderState;
import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

/** The break preview: published each client tick while breaking, merged into the extracted cracks. */
class BreakPreviewTest {

    private final Minecraft mc = Minecraft.getInstance();
    private final BreakPreview preview = BreakPreview.get();

    /**
     * The camera sits at 8.5, 6.5, 8.5 and the frustum is the box from min to max, so the box size
     * decides how many cracks the extractor keeps.
     */
    private List<BlockBreakingRenderState> extract(Vec3 min, Vec3 max) {
        LevelRenderState state = new LevelRenderState();
        new LevelExtractor().extractBlockDestroyAnimation(new Camera(new Vec3(8.5, 6.5, 8.5), new Frustum(min, max)), state);
        return state.blockBreakingRenderStates;
    }

    /**
     * One destroy step and then a client tick, so the preview publishes the stage this step
     * reached.
     */
    private void hold(BlockPos pos) {
        mc.gameMode.continueDestroyBlock(pos, Direction.UP);
        mc.tick();
    }

    @Test
    void breakingAStoneCracksTheStonesAroundIt() {
        try (TestServer server = TestServer.start()) {
            mc.join(server.server, "Alex", new BlockPos(8, 10, 8));
            BlockPos target = new BlockPos(8, 3, 8);
            // This first hold starts the break, and each hold inside the loop is expected to bring
            // the stage to the loop index.
            hold(target);
            for (int stage = 0; stage < 3; stage++) {
                hold(target);
                List<BlockBreakingRenderState> shown = preview.snapshot();
                // Stone fills y 1..5: 17 x 5 x 17 within 8 blocks, less the target.
                assertEquals(17 * 5 * 17 - 1, shown.size());
                // Starting at 0 and checking against Math.max(last, 1) rejects the target itself
                // at distance 0 and any entry nearer than the one before it.
                long last = 0;
                for (BlockBreakingRenderState entry : shown) {
                    BlockPos p = entry.blockPos();
                    long distSq = (p.getX() - 8) * (p.getX() - 8) + (p.getY() - 3) * (p.getY() - 3) + (p.getZ() - 8) * (p.getZ() - 8);
                    assertTrue(distSq >= Math.max(last, 1) && mc.level.getBlockState(p).getBlock() == Blocks.STONE);
                    assertEquals(stage, entry.progress());
                    last = distSq;
                }
            }
            // 30 stones lie within 2.5 blocks of the camera, 45 inside the box.
            List<BlockBreakingRenderState> cracks = extract(new Vec3(0, 0, 0), new Vec3(3, 6, 3));
            assertEquals(new BlockBreakingRenderState(target, 2), cracks.get(0));
            // The 76 entries are the target's own crack plus 75 appended from the snapshot, which
            // lastSubmitted reports; the near-unbounded box lets 1 + 128 through.
            assertEquals(76, cracks.size());
            assertEquals(75, preview.lastSubmitted());
            assertEquals(129, extract(new Vec3(-99, -99, -99), new Vec3(99, 99, 99)).size());
            assertEquals(128, preview.lastSubmitted());

            // A hold on another block must empty the snapshot, two holds back on the target must
            // publish again, and stopping the break must empty it.
            hold(new BlockPos(0, 3, 0));
            assertEquals(List.of(), preview.snapshot());
            hold(target);
            hold(target);
            assertTrue(!preview.snapshot().isEmpty());
            mc.gameMode.stopDestroyBlock();
            assertEquals(List.of(), preview.snapshot());
        }
    }
}
