/*
 * Runs each /blockbreak subcommand on the test server from the console or a player and compares
 * the exact text replies. It covers the rule list, the per-level status after sweeps and drops,
 * the tick-time summary, drop settings that only permission level 2 can change, and a ban that
 * sweeps from where the command was run. It also checks that repeat bans are refused and how much
 * the sweep removes.
 */
package com.galnera.blockbreak.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galnera.blockbreak.TestServer;
import com.galnera.blockbreak.drop.DropMode;
import com.galnera.blockbreak.server.BlockBreakServer;
import com.galnera.blockbreak.server.BlockBreakServer.DropSettings;

import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

/** {@code /blockbreak} rules, status, tps, drops and ban, dispatched from the console or a player. */
class BlockBreakCommandTest {

    @Test
    void rulesListsEveryBannedBlock() {
        try (TestServer server = TestServer.start()) {
            assertEquals("No blocks are banned.", server.run("blockbreak rules"));
            server.run("blockbreak ban stone");
            server.run("blockbreak ban dirt");
            // Blocks are listed in the order they were banned, under a count.
            assertEquals("2 block(s) banned:\n  Stone\n  Dirt", server.run("blockbreak rules"));
        }
    }

    @Test
    void statusShowsEachLevelsSweepDropsAndTotals() {
        try (TestServer server = TestServer.start()) {
            // Before anything is removed, status holds only its header and one line.
            assertEquals("BlockBreak status\n  nothing removed this session", server.run("blockbreak status"));
            ServerPlayer player = server.connect("Alex", new BlockPos(0, 10, 0), true);
            // One is subtracted from each count because the removed totals in status are expected
            // to exclude the block the player broke.
            long grass = TestServer.count(server.overworld(), Blocks.GRASS_BLOCK) - 1;
            long dirt = TestServer.count(server.overworld(), Blocks.DIRT) - 1;
            server.banInRadiusThenPlaceMode(player);
            // Straight after the two breaks the overworld is still sweeping.
            assertTrue(server.run("blockbreak status").contains("  minecraft:overworld (SWEEPING)\n"));
            server.tickUntilIdle();
            String status = server.run("blockbreak status");
            // One level block: idle state, section and chunk counters, the last tick, then peaks
            // for phases A, B and C against 5, 2 and 5 ms. Only the overworld also shows drops and
            // placed lines, because only it had drops; two removed lines and a total follow.
            String level = " \\(idle\\)\n    sections \\d+ swept / \\d+ changed, chunks repaired \\d+\n    last tick  A .*\n"
                    + "    peak       A [\\d.]+ / 5 ms  B [\\d.]+ / 2 ms  C [\\d.]+ / 5 ms   over \\d+ working ticks\n";
            assertTrue(status.matches("BlockBreak status\n  minecraft:overworld" + level + "    drops      .*\n    placed     .*\n"
                    + "  minecraft:the_nether" + level + "(  removed .*\n){2}  .* blocks removed in total"), status);
            // %,d adds grouping separators, matching the way status prints counts.
            assertTrue(status.contains(String.format("  removed %,d x Grass Block\n", grass)), status);
            assertTrue(status.contains(String.format("  removed %,d x Dirt\n", dirt)), status);
            assertTrue(status.endsWith(String.format("  %,d blocks removed in total", grass + dirt)), status);
        }
    }

    @Test
    void tpsSummarisesTheTickSamples() {
        try (TestServer server = TestServer.start()) {
            assertEquals("No tick samples yet.", server.run("blockbreak tps"));
            // Sorted the samples are 20, 40, 60, 80, 300 ms: mean 500 / 5 = 100, p50 60, p95 and
            // above 300, TPS 1000 / 100 = 10, and 60, 80 and 300 exceed 50 ms.
            long[] millis = {20, 300, 60, 40, 80};
            for (int i = 0; i < millis.length; i++) server.server.getTickTimesNanos()[i] = millis[i] * 1_000_000;
            assertEquals("MSPT over 5 ticks: mean 100.00  p50 60.00  p95 300.00  p99 300.00  max 300.00\n"
                    + "  effective TPS 10.00, ticks over 50 ms: 3", server.run("blockbreak tps"));
        }
    }

    @Test
    void dropsShowsTheSettingsAndOnlyGamemastersChangeThem() {
        try (TestServer server = TestServer.start()) {
            ServerPlayer player = server.connect("Alex", new BlockPos(0, 10, 0), true);
            CommandSourceStack alex = player.createCommandSourceStack(server.output::add);
            // Anyone may read the settings; these are the defaults.
            assertEquals("Drop mode: place\n  loot lands where each block stood, cap 25,000 blocks per type"
                    + " (one entity or more each), at most 8,192 live at once", server.run("blockbreak drops", alex));
            // Each changing subcommand must be refused as unknown at permission level 0, leaving
            // settings and rules at their defaults.
            for (String refused : List.of("drops mode radius", "drops radius 8", "drops cap 8", "ban stone")) {
                assertEquals("Unknown or incomplete command: blockbreak " + refused, server.run("blockbreak " + refused, alex));
            }
            assertEquals(DropSettings.DEFAULTS, BlockBreakServer.dropSettings());
            assertTrue(BlockBreakServer.rules().isEmpty());

            // At level 2 a fresh source is built, and every mode change must then take effect.
            player.setPermissionLevel(2);
            alex = player.createCommandSourceStack(server.output::add);
            for (DropMode mode : List.of(DropMode.RADIUS, DropMode.PLACE, DropMode.INVENTORY)) {
                String name = mode.getSerializedName();
                assertTrue(server.run("blockbreak drops mode " + name, alex).startsWith("Drop mode is now " + name + " - "));
                assertEquals(mode, BlockBreakServer.dropSettings().mode());
            }
            assertEquals("Drop radius is now 20 block(s).", server.run("blockbreak drops radius 20", alex));
            // The console is held to radius 1 to 256 and cap 0 or more; the argument parser
            // phrases the errors.
            assertEquals("Integer must not be less than 1, found 0", server.run("blockbreak drops radius 0"));
            assertEquals("Integer must not be more than 256, found 257", server.run("blockbreak drops radius 257"));
            assertEquals("Integer must not be less than 0, found -1", server.run("blockbreak drops cap -1"));
            assertTrue(server.run("blockbreak drops cap 9").startsWith("Drop cap is now 9 items per type"));
            // A cap of Integer.MAX_VALUE counts as no cap and is shown as unlimited.
            assertTrue(server.run("blockbreak drops cap 2147483647").startsWith("Drop cap removed - "));
            assertEquals(new DropSettings(DropMode.INVENTORY, 20, Integer.MAX_VALUE), BlockBreakServer.dropSettings());
            assertEquals("Drop mode: inventory\n  loot goes straight to the breaker, cap unlimited per type;"
                    + " what does not fit drops within 20 blocks", server.run("blockbreak drops"));
        }
    }

    @Test
    void banSweepsFromTheCommandsPositionAndRefusesARepeat() {
        try (TestServer server = TestServer.start()) {
            // The player stands at 20, 10, 5 with cap 1, so the sweep should leave one dirt drop
            // below them.
            ServerPlayer player = server.connect("Alex", new BlockPos(20, 10, 5), true);
            player.setPermissionLevel(2);
            server.run("blockbreak drops cap 1");
            assertEquals("Banned Dirt - sweeping. Use /blockbreak status for timings.",
                    server.run("blockbreak ban dirt", player.createCommandSourceStack(server.output::add)));
            // The namespaced id names the same block, so this repeat is refused.
            assertEquals("Dirt is already banned.", server.run("blockbreak ban minecraft:dirt"));
            server.tickUntilIdle();
            assertEquals(0, TestServer.count(server.overworld(), Blocks.DIRT));
            List<Entity> drops = server.overworld().getAllEntities();
            assertEquals(1, drops.size());
            // The single drop lands in the player's column at y 8, so the sweep was centred on the
            // command's position.
            assertEquals(new BlockPos(20, 8, 5), drops.get(0).blockPosition());
        }
    }
}
