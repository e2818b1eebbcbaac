// Stand-in for Minecraft's BitStorage: fixed-width integers packed into longs.
package net.minecraft.util;

import java.util.function.IntConsumer;

public interface BitStorage {
    int getSize();

    int get(int index);

    void set(int index, int value);

    BitStorage copy();

    /** Visits every value in ascending index order. */
    void getAll(IntConsumer consumer);
}
