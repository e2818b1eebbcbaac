// Stand-in for Minecraft's LivingEntity: the entities that can act, such as players.
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.world.level.Level;

public abstract class LivingEntity extends Entity {
    protected LivingEntity(Level level, UUID uuid, double x, double y, double z) {
        super(level, uuid, x, y, z);
    }
}
