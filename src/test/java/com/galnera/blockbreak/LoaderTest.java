/*
 * Checks that a player's break on the test server reaches the mod, and that the mod's main entry
 * point registers its server-start listener only once however many servers one JVM starts.
 */
package com.galnera.blockbreak;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

/** The joining the loader stand-in does: mixins applied, the main entry point run once. */
class LoaderTest {

    @Test
    void aPlayersBreakReachesTheModThroughItsMixin() {
        try (TestServer server = TestServer.start()) {
            ServerPlayer player = server.connect("Alex", new BlockPos(0, 10, 0), true);
            // The break at 2, 3, 2 must succeed, and the rules answer then lists Stone, so that
            // single player break banned its block type.
            assertTrue(player.gameMode.destroyBlock(new BlockPos(2, 3, 2)));
            assertEquals("1 block(s) banned:\n  Stone", server.run("blockbreak rules"));
        }
    }

    @Test
    void theMainEntryPointRunsOncePerJvm() {
        int listeners;
        try (TestServer first = TestServer.start()) {
            // The count is read while the first server runs; the second start must leave it at
            // one, and its fresh world answers that nothing is banned.
            listeners = ServerLifecycleEvents.SERVER_STARTED.listeners().size();
        }
        try (TestServer second = TestServer.start()) {
            assertEquals(1, listeners);
            assertEquals(listeners, ServerLifecycleEvents.SERVER_STARTED.listeners().size());
            assertEquals("No blocks are banned.", second.run("blockbreak rules"));
        }
    }
}
