// Stand-in for Minecraft's LevelChunkSection: a 16x16x16 paletted container and its block counts.
package net.minecraft.world.level.chunk;

import java.util.function.Predicate;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

public class LevelChunkSection {
    public short nonEmptyBlockCount;
    public short tickingBlockCount;
    public short fluidCount;
    public short tickingFluidCount;
    private final PalettedContainer<BlockState> states;

    public LevelChunkSection() {
        this(new PalettedContainer<>(Strategy.SECTION_STATES, Blocks.AIR.defaultBlockState()));
    }

    private LevelChunkSection(PalettedContainer<BlockState> states) {
        this.states = states;
        recalcBlockCounts();
    }

    /** x in the low 4 bits, z in the next 4, y above. */
    private static int index(int x, int y, int z) {
        return y << 8 | z << 4 | x;
    }

    public BlockState getBlockState(int x, int y, int z) {
        return states.get(index(x, y, z));
    }

    public BlockState setBlockState(int x, int y, int z, BlockState state) {
        BlockState old = getBlockState(x, y, z);
        states.set(index(x, y, z), state);
        count(old, -1);
        count(state, 1);
        return old;
    }

    private void count(BlockState state, int delta) {
        if (!state.isAir()) nonEmptyBlockCount += delta;
        if (state.isRandomlyTicking()) tickingBlockCount += delta;
        FluidState fluid = state.getFluidState();
        if (!fluid.isEmpty()) {
            fluidCount += delta;
            if (fluid.isRandomlyTicking()) tickingFluidCount += delta;
        }
    }

    public void recalcBlockCounts() {
        nonEmptyBlockCount = tickingBlockCount = fluidCount = tickingFluidCount = 0;
        for (int i = 0; i < PalettedContainer.SIZE; i++) count(states.get(i), 1);
    }

    public boolean hasOnlyAir() {
        return nonEmptyBlockCount == 0;
    }

    /** False only when no palette entry matches. */
    public boolean maybeHas(Predicate<BlockState> predicate) {
        // With a global palette this tests every registered state; Minecraft's global palette
        // answers true without testing.
        Palette<BlockState> palette = states.data.palette();
        for (int i = 0; i < palette.getSize(); i++) {
            if (predicate.test(palette.valueFor(i))) return true;
        }
        return false;
    }

    public PalettedContainer<BlockState> getStates() {
        return states;
    }

    public LevelChunkSection copy() {
        return new LevelChunkSection(states.copy());
    }
}
