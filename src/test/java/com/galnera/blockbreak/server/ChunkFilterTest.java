/*
 * Checks that chunks created or reloaded after a ban arrive without the banned blocks. It also
 * checks that the WORLD_SURFACE heightmap at local column (8, 8) reflects the removal and that a
 * newly generated chunk is queued for light. applyRules and applyRule are called directly with an
 * origin and null, with no player or command involved.
 */
package com.galnera.blockbreak.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galnera.blockbreak.TestServer;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;

import org.junit.jupiter.api.Test;

/** The chunk filters: chunks generated or loaded after a ban come without the banned blocks. */
class ChunkFilterTest {

    private static int surface(LevelChunk chunk) {
        return chunk.getOrCreateHeightmapUnprimed(Heightmap.Types.WORLD_SURFACE).getFirstAvailable(8, 8);
    }

    @Test
    void aChunkGeneratedAfterABanHoldsNone() {
        try (TestServer server = TestServer.start()) {
            ServerLevel nether = server.server.getLevel(Level.NETHER);
            BlockBreakServer.applyRules(List.of(Blocks.STONE, Blocks.SAND), new BlockPos(0, 10, 0), null);
            // Chunk (20, 20) is only requested after the ban; its local column (8, 8) is world x
            // and z 328, since 20 * 16 + 8 = 328.
            LevelChunk chunk = nether.getChunkSource().getChunk(20, 20);
            for (int y = 1; y < 6; y++) assertTrue(chunk.getBlockState(new BlockPos(328, y, 328)).isAir());
            // With y 1 to 5 cleared, the surface is 1, just above whatever remains at y 0.
            assertEquals(1, surface(chunk));
            // The generated chunk must be waiting in the nether light engine's queue.
            assertTrue(nether.getLightEngine().lightToCompute.contains(chunk.getPos()));
        }
    }

    @Test
    void aChunkLoadedAfterABanComesBackWithout() {
        try (TestServer server = TestServer.start()) {
            ServerLevel overworld = server.overworld();
            // The stone at (40, 12, 40) lies in chunk (2, 2); that chunk is unloaded before the
            // ban, so it comes back through loading rather than through a sweep.
            overworld.setBlock(new BlockPos(40, 12, 40), Blocks.STONE.defaultBlockState(), 3);
            overworld.getChunkSource().unload(2, 2);
            BlockBreakServer.applyRule(Blocks.STONE, new BlockPos(0, 10, 0), null);
            LevelChunk chunk = overworld.getChunkSource().getChunk(2, 2);
            for (int y = 1; y < 6; y++) assertTrue(chunk.getBlockState(new BlockPos(40, y, 40)).isAir());
            // A surface of 10 shows that the stone at y 12 was filtered out on reload as well.
            assertEquals(10, surface(chunk));
        }
    }
}
