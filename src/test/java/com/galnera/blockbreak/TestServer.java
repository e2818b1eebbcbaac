package com.galnera.blockbreak;

import com.galnera.blockbreak.server.BlockBreakServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import net.minecraft.client.Minecraft;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;

/**
 * A started stand-in server on a fresh or given world folder, with the console as a command
 * source. Closing it disconnects the client and stops the server, so the next test starts clean.
 */
public final class TestServer implements AutoCloseable {

    public final MinecraftServer server;
    public final List<Component> output = new ArrayList<>();
    private final CommandSourceStack console;

    private TestServer(Path world) {
        server = new MinecraftServer(world);
        server.start();
        console = server.createCommandSourceStack(output::add);
    }

    public static TestServer start() {
        try {
            return new TestServer(Files.createTempDirectory("blockbreak-world"));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static TestServer start(Path world) {
        return new TestServer(world);
    }

    public ServerLevel overworld() {
        return server.overworld();
    }

    /** Runs a console command and returns its answer, one line per message. */
    public String run(String command) {
        return run(command, console);
    }

    public String run(String command, CommandSourceStack source) {
        output.clear();
        server.runCommand(command, source);
        return output.stream().map(Component::getString).collect(Collectors.joining("\n"));
    }

    /** A connected player without a client in this JVM. */
    public ServerPlayer connect(String name, BlockPos pos, boolean modded) {
        return server.getPlayerList().connect(name, overworld(), pos, modded, null);
    }

    /**
     * Has a player standing at 0, 10, 0 ban grass in radius mode, then dirt in place mode, with a
     * cap of one item, so the overworld gets both drop spawners; the dirt sweep is left queued.
     */
    public void banInRadiusThenPlaceMode(ServerPlayer player) {
        run("blockbreak drops cap 1");
        run("blockbreak drops mode radius");
        player.gameMode.destroyBlock(new BlockPos(0, 9, 0));
        tickUntilIdle();
        run("blockbreak drops mode place");
        player.gameMode.destroyBlock(new BlockPos(0, 8, 0));
    }

    /** Ticks until every scheduler and spawner is idle, then once more for the tasks they queued. */
    public void tickUntilIdle() {
        for (int i = 0; i < 10_000 && !BlockBreakServer.isIdle(server); i++) server.tick();
        server.tick();
    }

    /** How many blocks of this type the loaded chunks of a level hold. */
    public static long count(ServerLevel level, Block block) {
        long[] count = {0};
        level.getChunkSource().chunkMap.forEachReadyToSendChunk((LevelChunk chunk) -> {
            for (LevelChunkSection section : chunk.getSections()) {
                for (int i = 0; i < 4096; i++) {
                    if (section.getBlockState(i & 15, i >> 8, i >> 4 & 15).getBlock() == block) count[0]++;
                }
            }
        });
        return count[0];
    }

    @Override
    public void close() {
        if (Minecraft.getInstance().level != null) Minecraft.getInstance().disconnect();
        server.stop();
    }
}
