/*
 * Pays out each drop mode from a player's break and checks where the loot lands and how much of it
 * there is. Every case first sets mode, cap and radius 1 through the console. Helper tick loops
 * hold each tick to the spawner's limit, or unload the chunks before payout so the spawners must
 * forfeit. A console ban with no breaker must be tallied but pay nothing, on a fresh start and on
 * a restart from the same folder.
 */
package com.galnera.blockbreak.drop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galnera.blockbreak.TestServer;
import com.galnera.blockbreak.server.BlockBreakServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.gamerules.GameRules;

import org.junit.jupiter.api.Test;

/** Each drop mode paid out end to end from a player's break, and a ban with no breaker. */
class DropModesTest {

    @Test
    void inventoryFillsTheBreakerAndSpillsTheRestAroundThem() {
        try (TestServer server = with(TestServer.start(), "inventory", 3000)) {
            ServerPlayer alex = server.connect("Alex", new BlockPos(0, 10, 0), true);
            ServerPlayer bo = server.connect("Bo", new BlockPos(40, 10, 0), true);
            // Alex breaks grass and Bo breaks dirt, and Bo then leaves before any tick pays out.
            alex.gameMode.destroyBlock(new BlockPos(0, 9, 0));
            bo.gameMode.destroyBlock(new BlockPos(40, 8, 0));
            bo.connection.disconnect(Component.literal("gone"));
            server.tickUntilIdle();

            // 36 slots of 64 fill Alex, and the remaining 3000 - 2304 = 696 items must lie within
            // 1 block of him horizontally.
            assertEquals(36 * 64, alex.getInventory().countItem(Blocks.GRASS_BLOCK.asItem()));
            assertEquals(3000 - 36 * 64, items(server.overworld(), Blocks.GRASS_BLOCK));
            for (Entity e : server.overworld().getAllEntities()) {
                assertTrue(Math.hypot(e.getX() - alex.getX(), e.getZ() - alex.getZ()) <= 1);
            }
            // Dirt was removed, but a departed breaker is paid nothing and none of it is dropped.
            assertTrue(BlockBreakServer.removedCount(Blocks.DIRT) > 0);
            assertEquals(0, bo.getInventory().countItem(Blocks.DIRT.asItem()));
            assertEquals(0, items(server.overworld(), Blocks.DIRT));
        }
    }

    @Test
    void radiusLandsCompactedStacksOnTheSampledPositions() {
        try (TestServer server = with(TestServer.start(), "radius", 3000)) {
            ServerLevel level = server.overworld();
            ServerPlayer alex = server.connect("Alex", new BlockPos(0, 10, 0), true);
            alex.gameMode.destroyBlock(new BlockPos(0, 9, 0));
            tickUntilIdle(server, RadiusDropSpawner.MAX_SPAWNS_PER_TICK);

            List<Entity> stacks = level.getAllEntities();
            Set<BlockPos> at = new HashSet<>();
            for (int i = 0; i < stacks.size(); i++) {
                // 3000 = 46 x 64 + 56, so 46 full stacks and a last stack of 56, each on its own
                // position at y 9: 47 positions.
                assertEquals(i == stacks.size() - 1 ? 3000 % 64 : 64, ((ItemEntity) stacks.get(i)).getItem().getCount());
                assertEquals(9, stacks.get(i).blockPosition().getY());
                at.add(stacks.get(i).blockPosition());
            }
            assertEquals(3000 / 64 + 1, at.size());

            alex.gameMode.destroyBlock(new BlockPos(0, 8, 0));
            // The dirt sweep finishes with every chunk unloaded, so part of the payout is
            // forfeited; landed plus forfeited dirt must make 3000, and spawned plus forfeited
            // over both bans 6000.
            payUnloaded(server, Blocks.DIRT);
            RadiusDropSpawner spawner = BlockBreakServer.spawner(level);
            assertTrue(spawner.itemsForfeited() > 0);
            assertEquals(3000, items(level, Blocks.DIRT) + spawner.itemsForfeited());
            assertEquals(6000, spawner.itemsSpawned() + spawner.itemsForfeited());
        }
    }

    @Test
    void placeRollsEachNearestPositionWhereItsBlockStood() {
        try (TestServer server = with(TestServer.start(), "place", 600)) {
            ServerLevel level = server.overworld();
            ServerPlayer alex = server.connect("Alex", new BlockPos(0, 10, 0), true);
            alex.gameMode.destroyBlock(new BlockPos(0, 9, 0));
            tickUntilIdle(server, InPlaceDropSpawner.MAX_SPAWNS_PER_TICK);

            // Squared distances of the positions around the origin; near[0] is the broken block.
            int[] near = new int[41 * 41];
            for (int i = 0; i < near.length; i++) {
                near[i] = (i / 41 - 20) * (i / 41 - 20) + (i % 41 - 20) * (i % 41 - 20);
            }
            Arrays.sort(near);
            Set<BlockPos> at = new HashSet<>();
            for (Entity e : level.getAllEntities()) {
                BlockPos pos = e.blockPosition();
                assertEquals(9, pos.getY());
                assertTrue(pos.getX() * pos.getX() + pos.getZ() * pos.getZ() <= near[600]);
                at.add(pos);
            }
            // With cap 600 each of the 600 items lands on a position of its own.
            assertEquals(600, at.size());
            assertEquals(600, items(level, Blocks.GRASS_BLOCK));

            // With block drops off, breaking the stone at y 5 must add no entity and leave no
            // position pending.
            level.getGameRules().set(GameRules.BLOCK_DROPS, false);
            alex.gameMode.destroyBlock(new BlockPos(0, 5, 0));
            server.tickUntilIdle();
            InPlaceDropSpawner placer = BlockBreakServer.placer(level);
            assertEquals(600, level.getAllEntities().size());
            assertEquals(0, placer.pendingPositions());

            level.getGameRules().set(GameRules.BLOCK_DROPS, true);
            alex.gameMode.destroyBlock(new BlockPos(0, 8, 0));
            // As in radius mode, unloading before payout forfeits positions, and they and the
            // landed dirt must add up to the cap.
            payUnloaded(server, Blocks.DIRT);
            assertTrue(placer.positionsForfeited() > 0);
            assertEquals(600, items(level, Blocks.DIRT) + placer.positionsForfeited());
        }
    }

    @Test
    void aBanWithNoBreakerIsTalliedButPaysNothing() throws Exception {
        // The same folder is used for both starts.
        Path world = Files.createTempDirectory("blockbreak-world");
        // The console bans on the first start; the second restores the rule from disk.
        for (int start = 0; start < 2; start++) {
            try (TestServer server = TestServer.start(world)) {
                if (start == 0) server.run("blockbreak ban minecraft:grass_block");
                server.tickUntilIdle();
                // Both starts expect 25 x 256 grass removed and no entity, since no player broke
                // anything.
                assertEquals(25 * 256, BlockBreakServer.removedCount(Blocks.GRASS_BLOCK));
                assertEquals(0, server.overworld().getAllEntities().size());
            }
        }
    }

    /**
     * Sets mode and cap as given and radius 1 through the console, then returns the same server.
     */
    private static TestServer with(TestServer server, String mode, int cap) {
        server.run("blockbreak drops mode " + mode);
        server.run("blockbreak drops cap " + cap);
        server.run("blockbreak drops radius 1");
        return server;
    }

    /** Ticks until idle, checking that no tick spawns more than perTick entities. */
    private static void tickUntilIdle(TestServer server, int perTick) {
        // Bounded at 1000 ticks; each tick may add at most perTick entities to the overworld.
        for (int i = 0; i < 1000 && !BlockBreakServer.isIdle(server.server); i++) {
            int before = server.overworld().getAllEntities().size();
            server.server.tick();
            assertTrue(server.overworld().getAllEntities().size() - before <= perTick);
        }
    }

    /** Ticks until the sweep for block completes, unloads every chunk, then ticks until idle. */
    private static void payUnloaded(TestServer server, Block block) {
        // Waits until the sweep has tallied the block, up to 1000 ticks, then unloads the 11 by 11
        // chunks around the origin so the payout that follows finds them unloaded.
        for (int i = 0; i < 1000 && BlockBreakServer.removedCount(block) == 0; i++) server.server.tick();
        for (int x = -5; x <= 5; x++) {
            for (int z = -5; z <= 5; z++) server.overworld().getChunkSource().unload(x, z);
        }
        server.tickUntilIdle();
    }

    private static long items(ServerLevel level, Block block) {
        long count = 0;
        for (Entity e : level.getAllEntities()) {
            // Casts every entity, so the level is expected to hold only item entities here.
            ItemEntity item = (ItemEntity) e;
            if (item.getItem().getItem() == block.asItem()) count += item.getItem().getCount();
        }
        return count;
    }
}
