// Stand-in for Minecraft's Level: a dimension of some sections' height, on the server or a client.
package net.minecraft.world.level;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.lighting.LevelLightEngine;

public abstract class Level implements LevelAccessor {
    public static final ResourceKey<Level> OVERWORLD = new ResourceKey<>(Identifier.parse("overworld"));
    public static final ResourceKey<Level> NETHER = new ResourceKey<>(Identifier.parse("the_nether"));

    private final ResourceKey<Level> dimension;
    private final int minY;
    private final int sectionCount;

    protected Level(ResourceKey<Level> dimension, int minY, int sectionCount) {
        this.dimension = dimension;
        this.minY = minY;
        this.sectionCount = sectionCount;
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    public int getMinY() {
        return minY;
    }

    /** The highest block y, inclusive. */
    public int getMaxY() {
        return minY + sectionCount * 16 - 1;
    }

    public int getSectionsCount() {
        return sectionCount;
    }

    public int getSectionYFromSectionIndex(int index) {
        return (minY >> 4) + index;
    }

    public abstract LevelLightEngine getLightEngine();
}
