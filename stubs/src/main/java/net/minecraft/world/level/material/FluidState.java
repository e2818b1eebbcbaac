// Stand-in for Minecraft's FluidState: none, water, or lava (which ticks).
package net.minecraft.world.level.material;

/**
 * Only three fixed states exist here, with no amount or flowing forms, unlike Minecraft.
 */
public final class FluidState {
    public static final FluidState EMPTY = new FluidState(true, false);
    public static final FluidState WATER = new FluidState(false, false);
    public static final FluidState LAVA = new FluidState(false, true);

    private final boolean empty;
    private final boolean ticking;

    private FluidState(boolean empty, boolean ticking) {
        this.empty = empty;
        this.ticking = ticking;
    }

    public boolean isEmpty() {
        return empty;
    }

    public boolean isRandomlyTicking() {
        return ticking;
    }
}
