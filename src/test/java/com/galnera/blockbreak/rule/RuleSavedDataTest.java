/*
 * Stores the ban list and drop settings through a real stop and restores them in a second
 * TestServer started on the same world folder. After the restart the restored ban must still be
 * swept from every level, and the status line must report the exact count. A second test writes
 * rules.json by hand and checks that a drop_radius which is missing or out of range loads as the
 * default while the other fields are kept.
 */
package com.galnera.blockbreak.rule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galnera.blockbreak.TestServer;
import com.galnera.blockbreak.drop.DropMode;
import com.galnera.blockbreak.server.BlockBreakServer;
import com.galnera.blockbreak.server.BlockBreakServer.DropSettings;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

/** Rules and drop settings saved through {@link RuleSavedData} on stop and restored on the next start. */
class RuleSavedDataTest {

    @Test
    void rulesAndSettingsOutliveARestartAndAreSweptAgain() throws IOException {
        // Both server runs share this world directory; the settings are written when the first
        // server closes at the end of its try block.
        Path world = Files.createTempDirectory("blockbreak-world");
        try (TestServer server = TestServer.start(world)) {
            server.run("blockbreak ban stone");
            server.run("blockbreak drops mode radius");
            server.run("blockbreak drops radius 7");
            server.run("blockbreak drops cap 100");
        }
        try (TestServer server = TestServer.start(world)) {
            assertEquals("1 block(s) banned:\n  Stone", server.run("blockbreak rules"));
            assertEquals(new DropSettings(DropMode.RADIUS, 7, 100), BlockBreakServer.dropSettings());
            // Stone is counted across all levels before any tick, so the status line can be
            // compared with the exact number removed.
            long stone = 0;
            for (ServerLevel level : server.server.getAllLevels()) stone += TestServer.count(level, Blocks.STONE);
            server.tickUntilIdle();
            for (ServerLevel level : server.server.getAllLevels()) assertEquals(0, TestServer.count(level, Blocks.STONE));
            // %1$,d reuses the same count with grouping, so the session total must equal the stone
            // removed, e.g. 1,280 for both values.
            assertTrue(server.run("blockbreak status").endsWith(String.format("removed %,d x Stone\n  %1$,d blocks removed in total", stone)));
        }
    }

    @Test
    void aMissingOrOutOfRangeDropRadiusLoadsTheDefault() throws IOException {
        // The empty suffix leaves drop_radius out and the other sets it to 0; both must yield
        // radius 32 while mode and cap come from the file.
        for (String radius : List.of("", ", \"drop_radius\": 0")) {
            Path file = Files.createTempDirectory("blockbreak-world").resolve("data/blockbreak/rules.json");
            Files.createDirectories(file.getParent());
            Files.writeString(file, "{\"blocks\": [], \"drop_mode\": \"inventory\", \"max_drops_per_type\": 5" + radius + "}");
            // Three getParent calls climb from rules.json back up to the world directory.
            try (TestServer server = TestServer.start(file.getParent().getParent().getParent())) {
                assertEquals(new DropSettings(DropMode.INVENTORY, 32, 5), BlockBreakServer.dropSettings());
            }
        }
    }
}
