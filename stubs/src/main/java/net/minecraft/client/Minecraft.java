// Stand-in for Minecraft's client: joins a server in this JVM with a copy of the chunks around the
// player, receives the mod's payloads, ticks and disconnects, firing the client events.
package net.minecraft.client;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.loader.impl.Entrypoints;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ChunkMap;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;

public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();

    public ClientLevel level;
    public LocalPlayer player;
    public MultiPlayerGameMode gameMode;
    private ServerPlayer serverPlayer;

    public static Minecraft getInstance() {
        return INSTANCE;
    }

    /** Starts the client (its entry points run once per JVM) and joins the server's overworld at pos. */
    public ServerPlayer join(MinecraftServer server, String name, BlockPos pos) {
        Entrypoints.runClient();
        ServerLevel serverLevel = server.overworld();
        ChunkPos center = new ChunkPos(pos.getX() >> 4, pos.getZ() >> 4);
        serverLevel.getChunkSource().loadArea(center, ChunkMap.VIEW_DISTANCE);
        level = new ClientLevel(serverLevel, center, ChunkMap.VIEW_DISTANCE);
        player = new LocalPlayer(level, pos);
        gameMode = new MultiPlayerGameMode(this);
        serverPlayer = server.getPlayerList().connect(name, serverLevel, pos, true, ClientPlayNetworking::receive);
        return serverPlayer;
    }

    public void tick() {
        ClientTickEvents.END_CLIENT_TICK.listeners().forEach(listener -> listener.onEndTick(this));
    }

    public void disconnect() {
        ClientPlayConnectionEvents.DISCONNECT.listeners().forEach(listener -> listener.onPlayDisconnect(new ClientPacketListener(), this));
        if (serverPlayer != null) serverPlayer.connection.disconnect(Component.literal("Disconnected"));
        serverPlayer = null;
        level = null;
        player = null;
        gameMode = null;
    }
}
