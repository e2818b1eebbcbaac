// Stand-in for Minecraft's SectionPos: the position of a 16x16x16 section.
package net.minecraft.core;

import net.minecraft.world.level.ChunkPos;

public record SectionPos(int x, int y, int z) {

    public static SectionPos of(ChunkPos chunk, int sectionY) {
        return new SectionPos(chunk.x(), sectionY, chunk.z());
    }

    public static SectionPos of(int x, int y, int z) {
        return new SectionPos(x, y, z);
    }

    public static int sectionToBlockCoord(int section) {
        return section << 4;
    }

    public static int blockToSectionCoord(int block) {
        return block >> 4;
    }
}
