// Stand-in for Minecraft's MinecraftServer: an overworld and a nether, a player list and a command
// dispatcher; start, tick and stop fire the lifecycle and tick events, and stop saves the data.
package net.minecraft.server;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Consumer;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLevelEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.loader.impl.Entrypoints;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

public class MinecraftServer {
    /** Chunks loaded around each level's respawn point at start, on each axis. */
    public static final int SPAWN_RADIUS = 2;
    private static final int TICK_SAMPLES = 100;

    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList(this);
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
    private final long[] tickTimesNanos = new long[TICK_SAMPLES];
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private int tickCount;
    private volatile boolean running;

    public MinecraftServer(Path worldDir) {
        levels.put(Level.OVERWORLD, new ServerLevel(this, Level.OVERWORLD, 0, 4,
                List.of(Blocks.BEDROCK, Blocks.STONE, Blocks.STONE, Blocks.STONE, Blocks.STONE, Blocks.STONE,
                        Blocks.DIRT, Blocks.DIRT, Blocks.DIRT, Blocks.GRASS_BLOCK),
                worldDir.resolve("data")));
        levels.put(Level.NETHER, new ServerLevel(this, Level.NETHER, 0, 4,
                List.of(Blocks.BEDROCK, Blocks.STONE, Blocks.STONE, Blocks.STONE, Blocks.SAND, Blocks.SAND),
                worldDir.resolve("DIM-1").resolve("data")));
    }

    /** Runs the mods' main entry points (once per JVM), registers the commands and starts. */
    public void start() {
        Entrypoints.runMain();
        for (CommandRegistrationCallback callback : CommandRegistrationCallback.EVENT.listeners()) {
            callback.register(dispatcher, new CommandBuildContext(), Commands.CommandSelection.DEDICATED);
        }
        ServerLifecycleEvents.SERVER_STARTING.listeners().forEach(listener -> listener.onServerStarting(this));
        for (ServerLevel level : levels.values()) {
            var spawn = level.getRespawnData().pos();
            level.getChunkSource().loadArea(new ChunkPos(spawn.getX() >> 4, spawn.getZ() >> 4), SPAWN_RADIUS);
        }
        running = true;
        ServerLifecycleEvents.SERVER_STARTED.listeners().forEach(listener -> listener.onServerStarted(this));
    }

    public void tick() {
        long start = System.nanoTime();
        for (Runnable task; (task = tasks.poll()) != null; ) task.run();
        for (ServerLevel level : levels.values()) {
            ServerTickEvents.END_LEVEL_TICK.listeners().forEach(listener -> listener.onEndTick(level));
        }
        tickTimesNanos[tickCount++ % TICK_SAMPLES] = System.nanoTime() - start;
    }

    /** Saves the data, unloads the levels and fires the stop event. */
    public void stop() {
        running = false;
        for (ServerLevel level : levels.values()) level.getDataStorage().save();
        for (ServerLevel level : levels.values()) {
            ServerLevelEvents.UNLOAD.listeners().forEach(listener -> listener.onLevelUnload(this, level));
        }
        ServerLifecycleEvents.SERVER_STOPPED.listeners().forEach(listener -> listener.onServerStopped(this));
    }

    public boolean isRunning() {
        return running;
    }

    /** Asks the tick loop to end. */
    public void halt() {
        running = false;
    }

    /** Runs the task on the server thread, at the start of the next tick. */
    public void execute(Runnable task) {
        tasks.add(task);
    }

    public Iterable<ServerLevel> getAllLevels() {
        return levels.values();
    }

    public ServerLevel overworld() {
        return levels.get(Level.OVERWORLD);
    }

    public ServerLevel getLevel(ResourceKey<Level> key) {
        return levels.get(key);
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public long[] getTickTimesNanos() {
        return tickTimesNanos;
    }

    /** The console: full permissions, at the overworld's respawn point. */
    public CommandSourceStack createCommandSourceStack(Consumer<Component> output) {
        var spawn = overworld().getRespawnData().pos();
        return new CommandSourceStack(this, null, new Vec3(spawn.getX(), spawn.getY(), spawn.getZ()), 4, output);
    }

    /** Runs one command line; a syntax error goes to the source as a failure. */
    public int runCommand(String line, CommandSourceStack source) {
        try {
            return dispatcher.execute(line, source);
        } catch (CommandSyntaxException e) {
            source.sendFailure(Component.literal(e.getMessage()));
            return 0;
        }
    }
}
