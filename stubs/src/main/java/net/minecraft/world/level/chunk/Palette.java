// Stand-in for Minecraft's Palette: maps a section's stored ids to values.
package net.minecraft.world.level.chunk;

public interface Palette<T> {
    int getSize();

    T valueFor(int id);

    /** The id of the value, adding it when there is room; -1 when the palette is full. */
    int idFor(T value);

    Palette<T> copy();
}
