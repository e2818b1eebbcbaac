// Stand-in for Minecraft's MultiPlayerGameMode: the client breaking a block over ten held ticks.
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public class MultiPlayerGameMode {
    /** Held ticks a break takes. */
    public static final int BREAK_TICKS = 10;

    private final Minecraft minecraft;
    private BlockPos destroyBlockPos = new BlockPos(-1, -1, -1);
    private boolean isDestroying;
    private int destroyTicks;

    public MultiPlayerGameMode(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /** One held tick on pos: starts a break there, or carries it on and breaks the block once done. */
    public boolean continueDestroyBlock(BlockPos pos, Direction direction) {
        if (!isDestroying || !pos.equals(destroyBlockPos)) {
            isDestroying = !minecraft.level.getBlockState(pos).isAir();
            destroyBlockPos = pos.immutable();
            destroyTicks = 0;
            return isDestroying;
        }
        if (++destroyTicks >= BREAK_TICKS) {
            isDestroying = false;
            destroyTicks = 0;
            destroyBlock(pos);
        }
        return true;
    }

    /** Air and indestructible blocks cannot be broken. */
    public boolean destroyBlock(BlockPos pos) {
        BlockState state = minecraft.level.getBlockState(pos);
        if (state.isAir() || state.getBlock().isIndestructible()) {
            return false;
        }
        return minecraft.level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
    }

    public void stopDestroyBlock() {
        isDestroying = false;
        destroyTicks = 0;
    }

    /** 0..9 while a break is under way, -1 otherwise. */
    public int getDestroyStage() {
        return isDestroying && destroyTicks > 0 ? destroyTicks - 1 : -1;
    }

    public BlockPos getDestroyBlockPos() {
        return destroyBlockPos;
    }
}
