// Stand-in for Fabric API's ServerPlayNetworking: a client with the mod takes every registered payload.
package net.fabricmc.fabric.api.networking.v1;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

public final class ServerPlayNetworking {
    private ServerPlayNetworking() {
    }

    public static boolean canSend(ServerPlayer player, CustomPacketPayload.Type<?> type) {
        return canSend(player.connection, type);
    }

    /**
     * Checks only that the connection has the mod and that the type has a codec, not the channels
     * the client declared as in Fabric API.
     */
    public static boolean canSend(ServerGamePacketListenerImpl handler, CustomPacketPayload.Type<?> type) {
        return handler.hasMod() && PayloadTypeRegistry.clientboundPlay().isRegistered(type);
    }

    public static void send(ServerPlayer player, CustomPacketPayload payload) {
        player.connection.sendPayload(payload);
    }
}
