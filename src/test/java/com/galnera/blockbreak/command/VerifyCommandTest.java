/*
 * Runs /blockbreak verify after a break-triggered sweep and expects OK, then sets stone back into
 * the world and expects a FAIL reply naming the first survivor. A player without permission sees
 * the subcommand as unknown.
 */
package com.galnera.blockbreak.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galnera.blockbreak.TestServer;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

/** {@code /blockbreak verify} after a sweep, after a banned block came back, and refused to a non-gamemaster. */
class VerifyCommandTest {

    @Test
    void verifyFindsASurvivor() {
        try (TestServer server = TestServer.start()) {
            ServerPlayer player = server.connect("Alex", new BlockPos(0, 10, 0), true);
            // The cap is set to 0 before the break, and verify must then find no banned block.
            server.run("blockbreak drops cap 0");
            player.gameMode.destroyBlock(new BlockPos(2, 3, 2));
            server.tickUntilIdle();
            String ok = server.run("blockbreak verify");
            assertTrue(ok.startsWith("OK: ") && ok.endsWith("no banned block found"), ok);

            // Stone set back after the sweep must be reported as one survivor, together with its
            // coordinates.
            server.overworld().setBlock(new BlockPos(5, 20, -7), Blocks.STONE.defaultBlockState(), 3);
            String fail = server.run("blockbreak verify");
            assertTrue(fail.startsWith("FAIL: 1 banned block(s) survived") && fail.endsWith("First at 5, 20, -7"), fail);
            // The player has no raised permission level, so verify does not exist for them.
            assertEquals("Unknown or incomplete command: blockbreak verify",
                    server.run("blockbreak verify", player.createCommandSourceStack(server.output::add)));
        }
    }
}
