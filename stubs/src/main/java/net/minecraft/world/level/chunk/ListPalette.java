// Stand-in for Minecraft's small section palette: up to 16 values kept in a list.
package net.minecraft.world.level.chunk;

import java.util.ArrayList;
import java.util.List;

public class ListPalette<T> implements Palette<T> {
    public static final int CAPACITY = 16;

    private final List<T> values;

    public ListPalette(List<T> values) {
        this.values = new ArrayList<>(values);
    }

    @Override
    public int getSize() {
        return values.size();
    }

    @Override
    public T valueFor(int id) {
        return values.get(id);
    }

    @Override
    public int idFor(T value) {
        int id = values.indexOf(value);
        // When the palette is full, this stub returns -1, where Minecraft's palettes grow through
        // a resize handler.
        if (id >= 0 || values.size() >= CAPACITY) return id;
        values.add(value);
        return values.size() - 1;
    }

    @Override
    public Palette<T> copy() {
        return new ListPalette<>(values);
    }
}
