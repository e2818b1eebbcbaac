// Stand-in for Minecraft's BlockStateArgument: a block name such as "stone" or "minecraft:stone".
package net.minecraft.commands.arguments.blocks;

import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;

public class BlockStateArgument implements ArgumentType<BlockInput> {

    public static BlockStateArgument block(CommandBuildContext context) {
        return new BlockStateArgument();
    }

    public static BlockInput getBlock(CommandContext<CommandSourceStack> context, String name) {
        return context.getArgument(name, BlockInput.class);
    }

    /**
     * Only a block name is read here, giving its default state; Minecraft also parses bracketed
     * properties and block-entity data.
     */
    @Override
    public BlockInput parse(String token) throws CommandSyntaxException {
        Block block = BuiltInRegistries.BLOCK.getValue(Identifier.parse(token));
        if (block == null) throw new CommandSyntaxException("Unknown block type '" + token + "'");
        return new BlockInput(block.defaultBlockState());
    }
}
