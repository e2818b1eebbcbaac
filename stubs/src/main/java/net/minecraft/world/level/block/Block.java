// Stand-in for Minecraft's Block: a block type with its states, light, collision and drops.
package net.minecraft.world.level.block;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.IdMapper;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;

public class Block {
    /** Every state of every registered block, numbered in registration order. */
    public static final IdMapper<BlockState> BLOCK_STATE_REGISTRY = new IdMapper<>();

    private final String name;
    private final StateDefinition<Block, BlockState> stateDefinition;
    private final Item item;
    int lightEmission;
    boolean solid = true;
    boolean ticking;
    boolean indestructible;

    public Block(String name) {
        this(name, 1);
    }

    protected Block(String name, int stateCount) {
        this.name = name;
        List<BlockState> states = new ArrayList<>();
        for (int i = 0; i < stateCount; i++) states.add(new BlockState(this, i));
        this.stateDefinition = new StateDefinition<>(states);
        this.item = new Item(name, 64);
    }

    public StateDefinition<Block, BlockState> getStateDefinition() {
        return stateDefinition;
    }

    public BlockState defaultBlockState() {
        return stateDefinition.getPossibleStates().get(0);
    }

    public Component getName() {
        return Component.literal(name);
    }

    public Item asItem() {
        return item;
    }

    public int lightEmission() {
        return lightEmission;
    }

    public boolean isSolid() {
        return solid;
    }

    public boolean isRandomlyTicking() {
        return ticking;
    }

    public boolean isIndestructible() {
        return indestructible;
    }

    /** One item of the block itself; nothing for air and liquids. */
    public static List<ItemStack> getDrops(BlockState state, ServerLevel level, BlockPos pos, BlockEntity blockEntity,
            Entity entity, ItemStack tool) {
        // Ignores the tool, entity and block entity; Minecraft's getDrops rolls the block's loot
        // table, so stone gives cobblestone and diamond ore a diamond.
        if (state.isAir() || state.getBlock() instanceof LiquidBlock) return List.of();
        return List.of(new ItemStack(state.getBlock().asItem()));
    }

    @Override
    public String toString() {
        return "Block{" + name + "}";
    }
}
