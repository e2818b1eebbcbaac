/*
 * Bans blocks the ways play does: a player destroying a block, a bucket-style pickup of water, and
 * an explosion. For breaking and pickup it then ticks the TestServer until idle and checks that
 * the blocks are gone. Each connected player records its outgoing messages in connection.sent, and
 * adds() filters those to the RuleAddPayload broadcasts so each ban can be seen. Each test first
 * runs the command that sets the drop cap to 0.
 */
package com.galnera.blockbreak.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galnera.blockbreak.TestServer;
import com.galnera.blockbreak.net.RuleAddPayload;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.game.ClientboundLightUpdatePacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ServerExplosion;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

/** Bans made by breaking, by bucket and by explosion, each swept from both levels by the ticking server. */
class BanTest {

    /**
     * Only the rule-add messages are kept, in send order.
     */
    private static List<RuleAddPayload> adds(ServerPlayer player) {
        return player.connection.sent.stream()
                .filter(RuleAddPayload.class::isInstance).map(RuleAddPayload.class::cast).toList();
    }

    @Test
    void breakingStoneBansAndSweepsIt() {
        try (TestServer server = TestServer.start()) {
            ServerLevel overworld = server.overworld();
            ServerLevel nether = server.server.getLevel(net.minecraft.world.level.Level.NETHER);
            ServerPlayer player = server.connect("Alex", new BlockPos(0, 10, 0), true);
            server.run("blockbreak drops cap 0");
            // Both destroys fail, and the empty banlist afterwards shows that only a successful
            // break bans.
            assertFalse(player.gameMode.destroyBlock(new BlockPos(0, 30, 0)));
            assertFalse(player.gameMode.destroyBlock(new BlockPos(0, 0, 0)));
            assertTrue(BlockBreakServer.rules().isEmpty());

            // A stone is placed above the ground at (3, 12, 3) so that the sweep must lower the
            // surface heightmap there.
            overworld.setBlock(new BlockPos(3, 12, 3), Blocks.STONE.defaultBlockState(), 3);
            assertTrue(player.gameMode.destroyBlock(new BlockPos(2, 3, 2)));
            // This is the stone left in both levels right after the ban: the count the sweep must
            // later report as removed.
            long held = TestServer.count(overworld, Blocks.STONE) + TestServer.count(nether, Blocks.STONE);
            assertEquals(List.of(Blocks.STONE), adds(player).get(0).blocks());
            server.tickUntilIdle();

            assertEquals(0, TestServer.count(overworld, Blocks.STONE) + TestServer.count(nether, Blocks.STONE));
            assertEquals(held, BlockBreakServer.removedCount(Blocks.STONE));
            Heightmap surface = overworld.getChunkSource().getChunkNow(0, 0)
                    .getOrCreateHeightmapUnprimed(Heightmap.Types.WORLD_SURFACE);
            // A first free y of 10 at column (3, 3) shows that the stone at y 12 is gone and that
            // the heightmap was updated.
            assertEquals(10, surface.getFirstAvailable(3, 3));
            // A light update for chunk (0, 0) must have been sent to the player.
            assertTrue(player.connection.sent.stream().anyMatch(p -> p instanceof ClientboundLightUpdatePacket light
                    && light.pos().x() == 0 && light.pos().z() == 0));

            overworld.setBlock(new BlockPos(5, 12, 5), Blocks.STONE.defaultBlockState(), 3);
            // Breaking stone again after it is banned still succeeds, but the server stays idle,
            // no second add is sent and the list stays [STONE].
            assertTrue(player.gameMode.destroyBlock(new BlockPos(5, 12, 5)));
            assertTrue(BlockBreakServer.isIdle(server.server));
            assertEquals(1, adds(player).size());
            assertEquals(List.of(Blocks.STONE), BlockBreakServer.rules().blocks());
        }
    }

    @Test
    void pickingUpWaterBansAndSweepsIt() {
        try (TestServer server = TestServer.start()) {
            ServerLevel overworld = server.overworld();
            ServerPlayer player = server.connect("Alex", new BlockPos(0, 10, 0), true);
            server.run("blockbreak drops cap 0");
            BlockState flowing = Blocks.WATER.getStateDefinition().getPossibleStates().get(3);
            BlockPos at = new BlockPos(1, 10, 1);
            overworld.setBlock(at, flowing, 3);
            // This second water block gives the sweep something to remove besides the picked-up
            // one.
            overworld.setBlock(new BlockPos(3, 10, 3), Blocks.WATER.defaultBlockState(), 3);
            // Picking up the state held in flowing yields an empty stack and bans nothing; only
            // the successful pickup of the default state below bans water.
            assertTrue(Blocks.WATER.pickupBlock(player, overworld, at, flowing).isEmpty());
            assertTrue(BlockBreakServer.rules().isEmpty());

            overworld.setBlock(at, Blocks.WATER.defaultBlockState(), 3);
            assertFalse(Blocks.WATER.pickupBlock(player, overworld, at, Blocks.WATER.defaultBlockState()).isEmpty());
            assertEquals(List.of(Blocks.WATER), BlockBreakServer.rules().blocks());
            server.tickUntilIdle();
            assertEquals(0, TestServer.count(overworld, Blocks.WATER));
        }
    }

    @Test
    void anExplosionBansWhatItDestroyedInOneCall() {
        try (TestServer server = TestServer.start()) {
            ServerPlayer player = server.connect("Alex", new BlockPos(0, 10, 0), true);
            server.run("blockbreak drops cap 0");
            // This first ban is adds(player).get(0), so the explosion's ban is read from get(1).
            assertTrue(player.gameMode.destroyBlock(new BlockPos(20, 9, 20)));
            // Reaches bedrock at y 0 and the banned grass at y 9.
            new ServerExplosion(server.overworld(), player, new Vec3(8, 4, 8), 5).explode();
            // One message carries both newly destroyed blocks; grass is already banned, so it is
            // not repeated.
            assertEquals(List.of(Blocks.STONE, Blocks.DIRT), adds(player).get(1).blocks());
            // The full list keeps ban order: grass from the break, then the explosion's two
            // blocks.
            assertEquals(List.of(Blocks.GRASS_BLOCK, Blocks.STONE, Blocks.DIRT), BlockBreakServer.rules().blocks());
        }
    }
}
