// Stand-in for Minecraft's LiquidBlock: 16 level states; a source (level 0) can be taken into a bucket.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

public class LiquidBlock extends Block {
    private final FluidState fluid;
    private final Item bucket;

    public LiquidBlock(String name, FluidState fluid, Item bucket) {
        super(name, 16);
        this.fluid = fluid;
        this.bucket = bucket;
        this.solid = false;
    }

    public FluidState fluid() {
        return fluid;
    }

    public ItemStack pickupBlock(LivingEntity picker, LevelAccessor level, BlockPos pos, BlockState state) {
        if (state.value() != 0) return ItemStack.EMPTY;
        // This stub passes flag 3, whereas Minecraft's LiquidBlock passes 11 here.
        level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
        return new ItemStack(bucket);
    }
}
