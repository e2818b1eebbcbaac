/*
 * Runs SweepScheduler directly on the overworld of a TestServer, outside the server's own ticking.
 * It checks block removal, the per-section counts left afterwards, block light when a light
 * emitter is banned, skipped missing chunks with bounded fixup retries, and how SectionCounter
 * packs palette and state ids. The sweep() helper gives each call its own result list and ticks at
 * most 100 times. It expects the done callback to have fired exactly once with the removed count
 * per state.
 */
package com.galnera.blockbreak.sweep;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galnera.blockbreak.TestServer;

import it.unimi.dsi.fastutil.objects.Object2LongMap;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.DataLayer;
import net.minecraft.world.level.chunk.GlobalPalette;
import net.minecraft.world.level.chunk.LevelChunkSection;

import org.junit.jupiter.api.Test;

/** The server sweep's phases A, B and C and the section counting they rest on. */
class SweepSchedulerTest {

    private static final BlockPos ORIGIN = new BlockPos(0, 10, 0);

    /** Sweeps the level for the block with a scheduler of its own and returns what it removed. */
    private static Object2LongMap<BlockState> sweep(SweepScheduler scheduler, Block block) {
        List<Object2LongMap<BlockState>> done = new ArrayList<>();
        scheduler.enqueue(block, ORIGIN, done::add);
        for (int i = 0; i < 100 && !scheduler.isIdle(); i++) scheduler.tick();
        assertEquals(1, done.size());
        return done.get(0);
    }

    private static void set(ServerLevel level, int x, int y, int z, BlockState state) {
        level.setBlock(new BlockPos(x, y, z), state, 3);
    }

    @Test
    void paletteAndGlobalSectionsAreSweptAndCounted() {
        try (TestServer server = TestServer.start()) {
            ServerLevel level = server.overworld();
            List<BlockState> water = Blocks.WATER.getStateDefinition().getPossibleStates();
            // Sixteen different water states in one row at y 16 push section 1 onto the global
            // palette, as the assertion below confirms, and the stone row at y 17 puts stone into
            // that same section.
            for (int x = 0; x < 16; x++) {
                set(level, x, 16, 0, water.get(x));
                set(level, x, 17, 0, Blocks.STONE.defaultBlockState());
            }
            set(level, 0, 40, 0, Blocks.STONE.defaultBlockState());
            LevelChunkSection[] sections = level.getChunkSource().getChunkNow(0, 0).getSections();
            assertTrue(sections[1].getStates().data.palette() instanceof GlobalPalette<?>);

            Object2LongMap<BlockState> removed = sweep(new SweepScheduler(level), Blocks.STONE);
            // The 17 is the sixteen stone at y 17 plus the one at y 40; the 1280 per chunk matches
            // the 24 * 1280 the missing-chunk test gets with one chunk unloaded.
            assertEquals(25 * 1280 + 17, removed.getLong(Blocks.STONE.defaultBlockState()));
            assertEquals(0, TestServer.count(level, Blocks.STONE));
            // After the sweep, section 0 still counts 1280 non-air blocks, section 1 keeps only
            // its sixteen water blocks, all counted as fluid, and section 2, which held only the
            // stone at y 40, is all air.
            assertEquals(1280, sections[0].nonEmptyBlockCount);
            assertEquals(16, sections[1].nonEmptyBlockCount);
            assertEquals(16, sections[1].fluidCount);
            assertTrue(sections[2].hasOnlyAir());

            // Two bans swept in one tick: the second empties a section the first has not counted yet.
            set(level, 0, 40, 0, Blocks.SAND.defaultBlockState());
            set(level, 1, 40, 0, Blocks.OAK_LOG.defaultBlockState());
            SweepScheduler scheduler = new SweepScheduler(level);
            scheduler.enqueue(Blocks.SAND, ORIGIN, done -> { });
            scheduler.enqueue(Blocks.OAK_LOG, ORIGIN, done -> { });
            // A count of 0 after a single tick means both sweeps' removals reached section 2's
            // count.
            scheduler.tick();
            assertEquals(0, sections[2].nonEmptyBlockCount);
        }
    }

    @Test
    void banningALightEmitterDropsBlockLight() {
        try (TestServer server = TestServer.start()) {
            ServerLevel level = server.overworld();
            SectionPos section = SectionPos.of(new ChunkPos(0, 0), 0);
            DataLayer lit = new DataLayer();
            lit.set(0, 10, 0, 14);
            // Block light 14 is queued by hand at (0, 10, 0) in section (0, 0, 0), with no emitter
            // placed there.
            level.getLightEngine().queueSectionData(LightLayer.BLOCK, section, lit);
            SweepScheduler scheduler = new SweepScheduler(level);

            sweep(scheduler, Blocks.STONE);
            // Banning stone, which is not an emitter, leaves that light unchanged.
            assertEquals(14, level.getLightEngine().getLayerListener(LightLayer.BLOCK).getDataLayerData(section).get(0, 10, 0));
            set(level, 0, 10, 0, Blocks.TORCH.defaultBlockState());
            sweep(scheduler, Blocks.TORCH);
            // Banning the torch drops the block light at that point to 0.
            assertEquals(0, level.getLightEngine().getLayerListener(LightLayer.BLOCK).getDataLayerData(section).get(0, 10, 0));
        }
    }

    @Test
    void missingChunksAreSkippedAndFixupsGiveUp() {
        try (TestServer server = TestServer.start()) {
            ServerLevel level = server.overworld();
            SweepScheduler scheduler = new SweepScheduler(level);
            List<Object2LongMap<BlockState>> done = new ArrayList<>();
            scheduler.enqueue(Blocks.STONE, ORIGIN, done::add);
            // The chunk is unloaded after the enqueue, yet the count that follows covers only 24
            // chunks' stone, and one chunk is reported missing.
            level.getChunkSource().unload(2, 2);
            for (int i = 0; i < SweepScheduler.MAX_FIXUP_ATTEMPTS - 1; i++) scheduler.tick();
            assertEquals(24 * 1280, done.get(0).getLong(Blocks.STONE.defaultBlockState()));
            assertEquals(1, scheduler.chunksMissing());

            // This fixup for the still-unloaded chunk keeps the scheduler busy through
            // MAX_FIXUP_ATTEMPTS - 1 more ticks; one further tick makes it give up and go idle,
            // and the missing count rises to 2.
            scheduler.requestFixup(new ChunkPos(2, 2), false);
            for (int i = 1; i < SweepScheduler.MAX_FIXUP_ATTEMPTS; i++) scheduler.tick();
            assertFalse(scheduler.isIdle());
            scheduler.tick();
            assertTrue(scheduler.isIdle());
            assertEquals(2, scheduler.chunksMissing());
        }
    }

    @Test
    void sectionCounterPacksPaletteAndStateIds() {
        BlockState lava = Blocks.LAVA.getStateDefinition().getPossibleStates().get(15);
        // pack must hold twelve bits of palette id: 4095 has all twelve set, 2048 only the top
        // one, and 4096 would need a thirteenth bit, so it throws.
        int packed = SectionCounter.pack(4095, lava);
        assertEquals(4095, SectionCounter.paletteIdOf(packed));
        assertEquals(lava, SectionCounter.stateOf(packed));
        assertEquals(2048, SectionCounter.paletteIdOf(SectionCounter.pack(2048, lava)));
        assertThrows(IllegalArgumentException.class, () -> SectionCounter.pack(4096, lava));
    }
}
