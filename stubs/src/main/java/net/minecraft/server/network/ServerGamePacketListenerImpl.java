// Stand-in for Minecraft's ServerGamePacketListenerImpl: a player's connection. It records what it
// sends; mod payloads go through their codec and reach the local client when it is this player.
package net.minecraft.server.network;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;

public class ServerGamePacketListenerImpl {
    public final ServerPlayer player;
    /** Packets and decoded payloads sent to this client, in order. */
    public final List<Object> sent = new ArrayList<>();
    private final boolean modded;
    private final Consumer<CustomPacketPayload> client;
    private Component disconnectReason;

    /** client receives each payload on the local client; null for a client that is not in this JVM. */
    public ServerGamePacketListenerImpl(ServerPlayer player, boolean modded, Consumer<CustomPacketPayload> client) {
        this.player = player;
        this.modded = modded;
        this.client = client;
    }

    /** Whether the client has the mod, so it takes the mod's payloads. */
    public boolean hasMod() {
        return modded;
    }

    public void send(Packet<?> packet) {
        sent.add(packet);
    }

    public void sendPayload(CustomPacketPayload payload) {
        CustomPacketPayload received = PayloadTypeRegistry.roundTrip(payload);
        sent.add(received);
        if (client != null) client.accept(received);
    }

    public void disconnect(Component reason) {
        disconnectReason = reason;
        player.getServer().getPlayerList().remove(player);
    }

    /** Null while connected. */
    public Component getDisconnectReason() {
        return disconnectReason;
    }
}
