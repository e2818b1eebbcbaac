// Stand-in for Minecraft's ItemEntity: a stack of items lying in the level.
package net.minecraft.world.entity.item;

import java.util.UUID;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ItemEntity extends Entity {
    private final ItemStack item;

    public ItemEntity(Level level, double x, double y, double z, ItemStack item) {
        super(level, UUID.randomUUID(), x, y, z);
        this.item = item;
    }

    public ItemEntity(Level level, double x, double y, double z, ItemStack item, double dx, double dy, double dz) {
        this(level, x, y, z, item);
    }

    public ItemStack getItem() {
        return item;
    }

    /** Nothing picks items up in the stand-in, so there is no delay to keep. */
    public void setDefaultPickUpDelay() {
    }
}
