// Stand-in for Minecraft's BlockState: one state of a block (for liquids, its level 0..15).
package net.minecraft.world.level.block.state;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.material.FluidState;

public class BlockState {
    private final Block block;
    private final int value;

    public BlockState(Block block, int value) {
        this.block = block;
        this.value = value;
    }

    public Block getBlock() {
        return block;
    }

    /** The state's property value: a liquid's level, 0 otherwise. */
    public int value() {
        return value;
    }

    public boolean isAir() {
        return block == Blocks.AIR;
    }

    public int getLightEmission() {
        return block.lightEmission();
    }

    public boolean isRandomlyTicking() {
        return block.isRandomlyTicking();
    }

    public FluidState getFluidState() {
        // Every level of a liquid gives one fluid state here; in Minecraft only level 0 gives the
        // source, the others a flowing state.
        return block instanceof LiquidBlock liquid ? liquid.fluid() : FluidState.EMPTY;
    }

    public boolean blocksMotion() {
        return block.isSolid();
    }

    @Override
    public String toString() {
        return block + (block instanceof LiquidBlock ? "[level=" + value + "]" : "");
    }
}
