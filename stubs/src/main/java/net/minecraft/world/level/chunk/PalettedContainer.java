// Stand-in for Minecraft's PalettedContainer: 4096 values as palette ids in packed storage; a list
// palette of 4 bits while it has at most 16 entries, global ids beyond that.
package net.minecraft.world.level.chunk;

import java.util.List;

import net.minecraft.util.BitStorage;
import net.minecraft.util.Mth;
import net.minecraft.util.SimpleBitStorage;

public class PalettedContainer<T> {
    public static final int SIZE = 4096;
    private static final int LIST_BITS = 4;

    public volatile Data<T> data;
    public final Strategy<T> strategy;

    public PalettedContainer(Strategy<T> strategy, T initial) {
        this.strategy = strategy;
        // Starts at 4 bits here; Minecraft starts a container of one value with a zero-bit
        // single-value palette.
        this.data = new Data<>(new Configuration(LIST_BITS, false), new SimpleBitStorage(LIST_BITS, SIZE),
                new ListPalette<>(List.of(initial)));
    }

    private PalettedContainer(Strategy<T> strategy, Data<T> data) {
        this.strategy = strategy;
        this.data = data;
    }

    public T get(int index) {
        Data<T> d = data;
        return d.palette().valueFor(d.storage().get(index));
    }

    /**
     * No threading check here; Minecraft's set takes a detector lock that throws on concurrent
     * access.
     */
    public void set(int index, T value) {
        int id = data.palette().idFor(value);
        if (id < 0) {
            toGlobal();
            id = data.palette().idFor(value);
        }
        data.storage().set(index, id);
    }

    private void toGlobal() {
        Data<T> old = data;
        int bits = Math.max(1, Mth.ceillog2(strategy.globalMap().size()));
        BitStorage storage = new SimpleBitStorage(bits, SIZE);
        for (int i = 0; i < SIZE; i++) {
            storage.set(i, strategy.globalMap().getId(old.palette().valueFor(old.storage().get(i))));
        }
        data = new Data<>(new Configuration(bits, true), storage, new GlobalPalette<>(strategy.globalMap()));
    }

    public PalettedContainer<T> copy() {
        Data<T> d = data;
        return new PalettedContainer<>(strategy, new Data<>(d.configuration(), d.storage().copy(), d.palette().copy()));
    }

    public record Data<T>(Configuration configuration, BitStorage storage, Palette<T> palette) {
    }
}
