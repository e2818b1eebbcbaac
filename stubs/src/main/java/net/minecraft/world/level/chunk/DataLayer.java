// Stand-in for Minecraft's DataLayer: one light level (0..15) per block of a section.
package net.minecraft.world.level.chunk;

public class DataLayer {
    private final byte[] data = new byte[2048];

    public int get(int x, int y, int z) {
        int i = y << 8 | z << 4 | x;
        return data[i >> 1] >> ((i & 1) << 2) & 15;
    }

    public void set(int x, int y, int z, int level) {
        int i = y << 8 | z << 4 | x;
        int shift = (i & 1) << 2;
        data[i >> 1] = (byte) (data[i >> 1] & ~(15 << shift) | (level & 15) << shift);
    }
}
