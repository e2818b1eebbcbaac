// Stand-in for Minecraft's LocalPlayer: the client's own player.
package net.minecraft.client.player;

import java.util.UUID;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.LivingEntity;

public class LocalPlayer extends LivingEntity {
    /**
     * The UUID is random here, not the profile's.
     */
    public LocalPlayer(ClientLevel level, BlockPos pos) {
        super(level, UUID.randomUUID(), pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5);
    }
}
