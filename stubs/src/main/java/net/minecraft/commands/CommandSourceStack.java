// Stand-in for Minecraft's CommandSourceStack: who runs a command, from where, with which
// permission level, and where its answers go.
package net.minecraft.commands;

import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

public class CommandSourceStack {
    private final MinecraftServer server;
    private final ServerPlayer player;
    private final Vec3 position;
    private final int permissionLevel;
    private final Consumer<Component> output;

    public CommandSourceStack(MinecraftServer server, ServerPlayer player, Vec3 position, int permissionLevel,
            Consumer<Component> output) {
        this.server = server;
        this.player = player;
        this.position = position;
        this.permissionLevel = permissionLevel;
        this.output = output;
    }

    /**
     * broadcastToAdmins is ignored here, unlike Minecraft, where true also tells operators of the
     * action.
     */
    public void sendSuccess(Supplier<Component> message, boolean broadcastToAdmins) {
        output.accept(message.get());
    }

    public void sendFailure(Component message) {
        output.accept(message);
    }

    public MinecraftServer getServer() {
        return server;
    }

    /** Null for the console. */
    public ServerPlayer getPlayer() {
        return player;
    }

    public Vec3 getPosition() {
        return position;
    }

    public boolean hasPermission(int level) {
        return permissionLevel >= level;
    }
}
