// Stand-in for Minecraft's GlobalPalette: stored ids are the global registry ids.
package net.minecraft.world.level.chunk;

import net.minecraft.core.IdMap;

public class GlobalPalette<T> implements Palette<T> {
    private final IdMap<T> registry;

    public GlobalPalette(IdMap<T> registry) {
        this.registry = registry;
    }

    @Override
    public int getSize() {
        return registry.size();
    }

    /**
     * This stub returns the registry's result unchecked, whereas Minecraft's GlobalPalette throws
     * for an unknown id.
     */
    @Override
    public T valueFor(int id) {
        return registry.byId(id);
    }

    @Override
    public int idFor(T value) {
        return registry.getId(value);
    }

    @Override
    public Palette<T> copy() {
        return this;
    }
}
