/*
 * Exercises ClientSweepScheduler on a client joined to the test server. A ban run on the server
 * makes the client sweep stone out of its chunks and mark swept chunk columns dirty. Other cases
 * cover a repeated sync that queues nothing, a disconnect that forgets the rules, and a per-tick
 * limit that keeps nearest-first order. A successful local break predicts a ban on the client
 * alone.
 */
package com.galnera.blockbreak.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galnera.blockbreak.TestServer;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

/** The client sweep: rule payloads, its per-tick budget and the break prediction. */
class ClientSweepTest {

    private static final BlockPos SPAWN = new BlockPos(8, 10, 8);
    private final Minecraft mc = Minecraft.getInstance();
    private final ClientSweepScheduler sweep = ClientSweepScheduler.get();

    /**
     * Reads the block at height y in the chunk's lowest-x, lowest-z column; stone is looked for at
     * y 3 and dirt at y 7.
     */
    private boolean holds(int chunkX, int chunkZ, Block block, int y) {
        return mc.level.getBlockState(new BlockPos(chunkX * 16, y, chunkZ * 16)).getBlock() == block;
    }

    /**
     * Bounded at 1000 client ticks, so a sweep that never goes idle fails the assertions that
     * follow instead of looping forever.
     */
    private void tickUntilIdle() {
        for (int i = 0; i < 1000 && !sweep.isIdle(); i++) mc.tick();
    }

    @Test
    void aBanPayloadSweepsTheClientAndMarksSweptNeighbourhoods() {
        try (TestServer server = TestServer.start()) {
            mc.join(server.server, "Alex", SPAWN);
            assertTrue(sweep.isIdle());
            server.run("blockbreak ban stone");
            assertFalse(sweep.isIdle());
            Set<Integer> marked = new HashSet<>();
            while (!sweep.isIdle()) {
                mc.tick();
                for (int[] d : mc.level.dirtySections) {
                    // Each mark must span sections -1 to 1 of a single chunk column and come only
                    // once, and only after that chunk and its eight neighbours are free of stone
                    // at y 3.
                    assertArrayEquals(new int[]{d[0], -1, d[2], d[0], 1, d[2]}, d);
                    assertTrue(marked.add(d[0] * 100 + d[2]), "marked twice");
                    for (int dx = -1; dx <= 1; dx++) {
                        for (int dz = -1; dz <= 1; dz++) assertFalse(holds(d[0] + dx, d[2] + dz, Blocks.STONE, 3));
                    }
                }
                // Clearing after every tick means the next tick's marks are checked on their own.
                mc.level.dirtySections.clear();
            }
            // All 11 by 11 chunks around spawn must have lost their stone, kept their dirt and
            // been marked.
            for (int x = -5; x <= 5; x++) {
                for (int z = -5; z <= 5; z++) {
                    assertFalse(holds(x, z, Blocks.STONE, 3));
                    assertTrue(holds(x, z, Blocks.DIRT, 7));
                    assertTrue(marked.contains(x * 100 + z));
                }
            }
        }
    }

    @Test
    void aRepeatedSyncQueuesNothingAndDisconnectForgetsTheRules() {
        try (TestServer server = TestServer.start()) {
            // The ban comes before the join, so the join itself must queue a sweep.
            server.run("blockbreak ban stone");
            mc.join(server.server, "Alex", SPAWN);
            assertFalse(sweep.isIdle());
            tickUntilIdle();
            // Connecting a second player with the client's receive handler repeats the rule sync;
            // unchanged rules must queue nothing.
            server.server.getPlayerList().connect("Steve", server.overworld(), SPAWN, true, ClientPlayNetworking::receive);
            assertTrue(sweep.isIdle());
            mc.disconnect();
        }
        // A fresh world has stone again; if the client still held the previous session's ban, the
        // same payload would queue nothing and the stone at chunk 0, 0 would remain.
        try (TestServer next = TestServer.start()) {
            next.run("blockbreak ban stone");
            mc.join(next.server, "Alex", SPAWN);
            tickUntilIdle();
            assertFalse(holds(0, 0, Blocks.STONE, 3));
        }
    }

    @Test
    void nearFieldIsUncappedFarChunksGoEightPerTickNearestFirst() {
        try (TestServer server = TestServer.start()) {
            mc.join(server.server, "Alex", SPAWN);
            // Read before the ban and the drop of chunk 5, 5, so a change in the count shows that
            // chunk was treated as missing.
            long missing = sweep.chunksMissing();
            server.run("blockbreak ban stone");
            mc.level.getChunkSource().drop(5, 5);
            Set<Integer> swept = new HashSet<>();
            int nearSwept = 0;
            while (!sweep.isIdle()) {
                mc.tick();
                int far = 0;
                int sweptMax = 0;
                // After each tick the farthest swept chunk (sweptMax) must lie no farther than the
                // nearest chunk still holding stone (leftMin).
                int leftMin = Integer.MAX_VALUE;
                for (int x = -5; x <= 5; x++) {
                    for (int z = -5; z <= 5; z++) {
                        int distSq = x * x + z * z;
                        // The dropped chunk counts as swept once it is counted as missing.
                        if (x == 5 && z == 5 ? sweep.chunksMissing() == missing : holds(x, z, Blocks.STONE, 3)) {
                            leftMin = Math.min(leftMin, distSq);
                        } else {
                            sweptMax = Math.max(sweptMax, distSq);
                            if (swept.add(x * 100 + z)) {
                                // Chunks with squared distance up to 9 are the near field, 29 of
                                // them; only chunks beyond it count against the per-tick limit.
                                if (distSq > 9) far++;
                                else nearSwept++;
                            }
                        }
                    }
                }
                assertTrue(sweptMax <= leftMin, "nearest first");
                assertTrue(far <= ClientSweepScheduler.MAX_CHUNKS_PER_TICK);
                // Unless the time budget cut it short, a tick sweeps all 29 chunks within radius 3, then 8 more.
                if (sweep.lastTickNanos() < ClientSweepScheduler.BUDGET_NANOS) {
                    // nearSwept accumulates across ticks, so after a tick within budget all 29
                    // near chunks are done and exactly 8 far ones were taken, unless the sweep ran
                    // out.
                    assertTrue(nearSwept == 29 && (far == 8 || sweep.isIdle()));
                }
            }
            // 11 by 11 chunks, the dropped one included.
            assertEquals(121, swept.size());
            // Chunk 4, 4 must end up marked even though its neighbour 5, 5 was dropped rather than
            // swept.
            assertTrue(mc.level.dirtySections.stream().anyMatch(d -> d[0] == 4 && d[2] == 4), "(4,4) waits for (5,5)");
        }
    }

    @Test
    void onlyASuccessfulLocalBreakPredictsASweep() {
        try (TestServer server = TestServer.start()) {
            mc.join(server.server, "Alex", SPAWN);
            // Breaks at y 20 and y 0 fail and must leave the scheduler idle; the break at y 7 hits
            // dirt and succeeds.
            assertFalse(mc.gameMode.destroyBlock(new BlockPos(8, 20, 8)));
            assertFalse(mc.gameMode.destroyBlock(new BlockPos(8, 0, 8)));
            assertTrue(sweep.isIdle());
            assertTrue(mc.gameMode.destroyBlock(new BlockPos(8, 7, 8)));
            assertEquals(List.of(Blocks.DIRT), sweep.rules().blocks());
            tickUntilIdle();
            // The server still has no bans, yet the client has swept the dirt away locally while
            // keeping the stone.
            assertEquals("No blocks are banned.", server.run("blockbreak rules"));
            for (int x = -5; x <= 5; x++) {
                for (int z = -5; z <= 5; z++) assertTrue(holds(x, z, Blocks.STONE, 3) && !holds(x, z, Blocks.DIRT, 7));
            }
        }
    }
}
