/*
 * Checks the rules the drop modes rely on: DropAggregator.scatter splitting a capped grant over
 * block-state shares, the placed and sampled position collectors, and the live-entity caps of
 * RadiusDropSpawner and InPlaceDropSpawner. Tests that spawn entities start a TestServer and close
 * it through try-with-resources, while the collector tests need no server. Positions go in through
 * at(x, y, z), which sets a base, and accept(state, i), which adds an index under that base. The
 * expected arrays read each index as x = i & 15, z = i >> 4 & 15 and y = i >> 8.
 */
package com.galnera.blockbreak.drop;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galnera.blockbreak.TestServer;

import it.unimi.dsi.fastutil.objects.Object2LongOpenHashMap;

import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import org.junit.jupiter.api.Test;

/** The rules the drop modes rest on: the capped split, the two position collectors, the live caps. */
class DropRulesTest {

    private static final BlockState STONE = Blocks.STONE.defaultBlockState();

    @Test
    void aCappedGrantSplitAcrossSharesIsConservedExactly() {
        try (TestServer server = TestServer.start()) {
            ServerLevel level = server.overworld();
            // An anonymous Block subclass is used only for its first three possible states, which
            // give three distinct keys and so three shares.
            List<BlockState> states = new Block("Slab", 3) {}.getStateDefinition().getPossibleStates();
            Object2LongOpenHashMap<BlockState> removed = new Object2LongOpenHashMap<>();
            SampledPositionCollector positions = new SampledPositionCollector();
            positions.at(0, 16, 0);
            for (int i = 0; i < 3; i++) {
                // Each state is removed once, so the three shares are equal.
                removed.put(states.get(i), 1);
                // Indices 0, 2 and 4 under base (0, 16, 0) give anchors at x 0, 2 and 4 on y 16,
                // which is what the assertion on each entity's position checks.
                positions.accept(states.get(i), 2 * i);
            }
            // Three equal shares of a grant of two: rounding each share alone would pay three.
            RadiusDropSpawner spawner = new RadiusDropSpawner(level);
            DropAggregator.scatter(spawner, level, null, new BlockPos(0, 0, 0), ItemStack.EMPTY, removed, positions, 0, 2);
            // Ten ticks give the spawner time to release what scatter queued before the level's
            // entities are counted.
            for (int i = 0; i < 10; i++) spawner.tick();

            List<Entity> spawned = level.getAllEntities();
            // Two entities of one item each show that the paid shares add up to the grant.
            assertEquals(2, spawned.size());
            for (Entity e : spawned) {
                assertEquals(1, ((ItemEntity) e).getItem().getCount());
                assertTrue(e.blockPosition().getY() == 16 && e.blockPosition().getX() % 2 == 0);
            }
            // The two items must sit at different anchors, so two different states' shares were
            // paid rather than one share twice.
            assertNotEquals(spawned.get(0).blockPosition(), spawned.get(1).blockPosition());
        }
    }

    @Test
    void placedCollectorKeepsTheNearestAndReportsThemNearestFirst() {
        // With cap 3 and reference point (20, 0, 0), only the three accepted positions closest to
        // x 20 are kept.
        PlacedDropCollector placed = new PlacedDropCollector(3, new BlockPos(20, 0, 0));
        placed.at(0, 0, 0);
        // Because 7 and 16 share no factor, i * 7 % 16 visits 0 to 15 once each in shuffled order
        // (0, 7, 14, 5, 12, ...), so the kept set cannot depend on arrival order.
        for (int i = 0; i < 16; i++) placed.accept(STONE, i * 7 % 16);
        // The result is nearest first: x 15 is 5 from x 20, then x 14 and x 13.
        assertArrayEquals(new long[] {BlockPos.asLong(15, 0, 0), BlockPos.asLong(14, 0, 0), BlockPos.asLong(13, 0, 0)},
                placed.positions().get(STONE).toLongArray());
        // The other 13 of the 16 accepted positions are counted as discarded.
        assertEquals(13, placed.discarded());
    }

    @Test
    void sampledCollectorThinsToItsCapAndDoublesItsStride() {
        SampledPositionCollector sampled = new SampledPositionCollector();
        sampled.at(16, 0, 32);
        // 2053 indices go in, from 0 to 2052, and the test expects the collector to be left
        // keeping every fourth one.
        for (int i = 0; i <= 2052; i++) sampled.accept(STONE, i);
        // 2052 / 4 + 1 = 514 anchors: indices 0, 4, ..., 2052.
        long[] expected = new long[2052 / 4 + 1];
        for (int k = 0; k < expected.length; k++) {
            int i = 4 * k;
            // Each expected anchor rebuilds the index with the same bit layout, offset by the base
            // (16, 0, 32) passed to at.
            expected[k] = BlockPos.asLong(16 + (i & 15), i >> 8, 32 + (i >> 4 & 15));
        }
        assertArrayEquals(expected, sampled.anchors(STONE));
    }

    @Test
    void eachSpawnersLiveCapHoldsBackSpawningUntilEntitiesGo() {
        try (TestServer server = TestServer.start()) {
            ServerLevel level = server.overworld();
            Item stone = Blocks.STONE.asItem();
            RadiusDropSpawner radius = new RadiusDropSpawner(level);
            // 600 stacks of 64 stone are queued in one call, so the queue must not run dry before
            // the cap is reached.
            radius.enqueue(new BlockPos(0, 10, 0), 4, new Object2LongOpenHashMap<>(Map.of(stone, 600 * 64L)),
                    Map.of(stone, new ItemStack(stone)));
            holdsAtCap(level, radius::tick, RadiusDropSpawner.MAX_LIVE_ENTITIES, RadiusDropSpawner.MAX_SPAWNS_PER_TICK);
            // The radius spawner's items are discarded so that the placer's check starts from an
            // empty level.
            level.getAllEntities().forEach(Entity::discard);

            // An unlimited cap keeps every accepted position.
            PlacedDropCollector placed = new PlacedDropCollector(Integer.MAX_VALUE, new BlockPos(0, 0, 0));
            // There are three bases 16 apart in y, each fed all 4096 indices: a full 16 by 16 by
            // 16 cube per base, 12288 positions in all.
            for (int y = 0; y < 48; y += 16) {
                placed.at(0, y, 0);
                for (int i = 0; i < 4096; i++) placed.accept(STONE, i);
            }
            InPlaceDropSpawner placer = new InPlaceDropSpawner(level);
            placer.enqueue(null, ItemStack.EMPTY, placed);
            holdsAtCap(level, placer::tick, InPlaceDropSpawner.MAX_LIVE_ENTITIES, InPlaceDropSpawner.MAX_SPAWNS_PER_TICK);
        }
    }

    /** Ticks to the cap, never over perTick a tick; one tick more adds none; two removed are replaced. */
    private static void holdsAtCap(ServerLevel level, Runnable tick, int cap, int perTick) {
        // The before variable carries the count from the previous tick, so each tick's growth can
        // be checked against perTick; the loop stops at the cap or after 10,000 ticks.
        for (int i = 0, before = 0; i < 10_000 && before < cap; i++) {
            tick.run();
            int now = level.getAllEntities().size();
            assertTrue(now - before <= perTick);
            before = now;
        }
        // The count after this extra tick must still be exactly cap, which also fails if the loop
        // above gave up below it.
        tick.run();
        List<Entity> alive = level.getAllEntities();
        assertEquals(cap, alive.size());
        alive.get(0).discard();
        alive.get(1).discard();
        // The spawner gets up to 100 ticks to refill the two freed slots.
        for (int i = 0; i < 100 && level.getAllEntities().size() < cap; i++) tick.run();
        assertEquals(cap, level.getAllEntities().size());
    }
}
