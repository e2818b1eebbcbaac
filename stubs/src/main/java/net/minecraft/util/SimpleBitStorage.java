// Stand-in for Minecraft's SimpleBitStorage: values of `bits` bits, as many per long as fit.
package net.minecraft.util;

import java.util.function.IntConsumer;

/**
 * Unlike Minecraft's class, a raw array of the wrong length is taken as is, no index or value
 * range is checked, and set silently masks off extra value bits.
 */
public class SimpleBitStorage implements BitStorage {
    private final int bits;
    private final int size;
    private final int perLong;
    private final long mask;
    private final long[] data;

    public SimpleBitStorage(int bits, int size) {
        this(bits, size, null);
    }

    public SimpleBitStorage(int bits, int size, long[] raw) {
        this.bits = bits;
        this.size = size;
        this.perLong = 64 / bits;
        this.mask = (1L << bits) - 1;
        this.data = raw != null ? raw : new long[(size + perLong - 1) / perLong];
    }

    @Override
    public int getSize() {
        return size;
    }

    @Override
    public int get(int index) {
        return (int) (data[index / perLong] >>> (index % perLong * bits) & mask);
    }

    @Override
    public void set(int index, int value) {
        int slot = index / perLong;
        int shift = index % perLong * bits;
        data[slot] = data[slot] & ~(mask << shift) | ((long) value & mask) << shift;
    }

    @Override
    public BitStorage copy() {
        return new SimpleBitStorage(bits, size, data.clone());
    }

    @Override
    public void getAll(IntConsumer consumer) {
        for (int i = 0; i < size; i++) consumer.accept(get(i));
    }

    public long[] getRaw() {
        return data;
    }
}
