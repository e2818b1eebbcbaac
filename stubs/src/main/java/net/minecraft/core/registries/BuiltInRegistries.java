// Stand-in for Minecraft's BuiltInRegistries: the block registry, filled by Blocks.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public final class BuiltInRegistries {
    public static final Registry<Block> BLOCK = new Registry<>();

    static {
        // Fills BLOCK, whichever of the two classes is touched first.
        Blocks.bootstrap();
    }

    private BuiltInRegistries() {
    }

    @SuppressWarnings("unchecked")
    public static <T> Registry<T> registry(ResourceKey<? extends Registry<T>> key) {
        if (!key.equals(Registries.BLOCK)) throw new IllegalArgumentException("Unknown registry " + key);
        return (Registry<T>) BLOCK;
    }
}
