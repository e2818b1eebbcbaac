// Stand-in for Minecraft's Items: the items that are not a block's own.
package net.minecraft.world.item;

public final class Items {
    public static final Item WATER_BUCKET = new Item("Water Bucket", 1);
    public static final Item LAVA_BUCKET = new Item("Lava Bucket", 1);

    private Items() {
    }
}
