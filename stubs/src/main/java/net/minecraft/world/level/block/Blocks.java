// Stand-in for Minecraft's Blocks: the small block registry of the stand-in world.
package net.minecraft.world.level.block;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

/**
 * Only these thirteen blocks exist in this stub, unlike Minecraft, which registers every vanilla
 * block.
 */
public final class Blocks {
    public static final Block AIR = register("air", new Block("Air"), 0, false);
    public static final Block STONE = register("stone", new Block("Stone"), 0, true);
    public static final Block DIRT = register("dirt", new Block("Dirt"), 0, true);
    public static final Block GRASS_BLOCK = register("grass_block", new Block("Grass Block"), 0, true);
    public static final Block SAND = register("sand", new Block("Sand"), 0, true);
    public static final Block OAK_LOG = register("oak_log", new Block("Oak Log"), 0, true);
    public static final Block COAL_ORE = register("coal_ore", new Block("Coal Ore"), 0, true);
    public static final Block IRON_ORE = register("iron_ore", new Block("Iron Ore"), 0, true);
    public static final Block DIAMOND_ORE = register("diamond_ore", new Block("Diamond Ore"), 0, true);
    public static final Block BEDROCK = register("bedrock", new Block("Bedrock"), 0, true);
    public static final Block TORCH = register("torch", new Block("Torch"), 14, false);
    public static final LiquidBlock WATER =
            register("water", new LiquidBlock("Water", FluidState.WATER, Items.WATER_BUCKET), 0, false);
    public static final LiquidBlock LAVA =
            register("lava", new LiquidBlock("Lava", FluidState.LAVA, Items.LAVA_BUCKET), 15, false);

    static {
        GRASS_BLOCK.ticking = true;
        BEDROCK.indestructible = true;
    }

    private Blocks() {
    }

    /** Runs the registrations above, if they have not run yet. */
    public static void bootstrap() {
    }

    private static <B extends Block> B register(String id, B block, int light, boolean solid) {
        block.lightEmission = light;
        block.solid = solid;
        BuiltInRegistries.BLOCK.register(Identifier.parse(id), block);
        for (BlockState state : block.getStateDefinition().getPossibleStates()) Block.BLOCK_STATE_REGISTRY.add(state);
        return block;
    }
}
