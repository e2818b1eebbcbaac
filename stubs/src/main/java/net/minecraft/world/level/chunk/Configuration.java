// Stand-in for Minecraft's paletted-container configuration: bits per entry and palette kind.
package net.minecraft.world.level.chunk;

import java.util.List;

public record Configuration(int bits, boolean global) {

    public <T> Palette<T> createPalette(Strategy<T> strategy, List<T> values) {
        return global ? new GlobalPalette<>(strategy.globalMap()) : new ListPalette<>(values);
    }
}
