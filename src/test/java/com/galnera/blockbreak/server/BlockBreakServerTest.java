/*
 * Checks the join handshake and the cleanup of per-level state. A client connecting with the mod
 * flag set gets exactly one RuleSyncPayload listing the current bans in order, while one without
 * it is sent nothing and is disconnected. Unloading the overworld clears its scheduler, spawner
 * and placer but leaves the nether's scheduler, and after the server stops a new server reports no
 * bans and nothing removed.
 */
package com.galnera.blockbreak.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galnera.blockbreak.TestServer;
import com.galnera.blockbreak.net.RuleSyncPayload;

import java.util.List;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLevelEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

/** The join check, and the per-level objects dropped on level unload and server stop. */
class BlockBreakServerTest {

    @Test
    void aModdedClientGetsTheRulesAndAVanillaOneIsTurnedAway() {
        try (TestServer server = TestServer.start()) {
            server.run("blockbreak ban stone");
            server.run("blockbreak ban sand");
            ServerPlayer modded = server.connect("Alex", new BlockPos(0, 10, 0), true);
            // The synced list holds stone, then sand, the order in which the two ban commands ran.
            assertEquals(List.of(new RuleSyncPayload(List.of(Blocks.STONE, Blocks.SAND))), modded.connection.sent);
            ServerPlayer vanilla = server.connect("Steve", new BlockPos(0, 10, 0), false);
            assertEquals(List.of(), vanilla.connection.sent);
            // Only the first line of the disconnect reason is checked.
            assertTrue(vanilla.connection.getDisconnectReason().getString().startsWith("This server requires the BlockBreak mod.\n"));
        }
    }

    @Test
    void unloadAndStopDropThePerLevelObjects() {
        ServerLevel nether;
        try (TestServer server = TestServer.start()) {
            ServerLevel overworld = server.overworld();
            nether = server.server.getLevel(Level.NETHER);
            ServerPlayer player = server.connect("Alex", new BlockPos(0, 10, 0), true);
            // After this helper and the sweep, both a spawner and a placer exist for the
            // overworld, as the next two assertions require.
            server.banInRadiusThenPlaceMode(player);
            server.tickUntilIdle();
            assertNotNull(BlockBreakServer.spawner(overworld));
            assertNotNull(BlockBreakServer.placer(overworld));
            // The Fabric unload event is fired by hand for the overworld only, by calling each
            // registered listener.
            ServerLevelEvents.UNLOAD.listeners().forEach(listener -> listener.onLevelUnload(server.server, overworld));
            assertNull(BlockBreakServer.scheduler(overworld));
            assertNull(BlockBreakServer.spawner(overworld));
            assertNull(BlockBreakServer.placer(overworld));
            // The nether's scheduler survives the overworld unload.
            assertNotNull(BlockBreakServer.scheduler(nether));
        }
        // After close the nether's scheduler is gone too, so stopping the server clears the
        // remaining level's objects.
        assertNull(BlockBreakServer.scheduler(nether));
        try (TestServer server = TestServer.start()) {
            // A fresh server carries over neither rules nor removal counts from the previous one.
            assertEquals("No blocks are banned.", server.run("blockbreak rules"));
            assertEquals("BlockBreak status\n  nothing removed this session", server.run("blockbreak status"));
        }
    }
}
