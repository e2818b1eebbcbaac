// Stand-in for Minecraft's paletted-container strategy: which global id map a container uses.
package net.minecraft.world.level.chunk;

import net.minecraft.core.IdMap;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public record Strategy<T>(IdMap<T> globalMap) {
    public static final Strategy<BlockState> SECTION_STATES = new Strategy<>(Block.BLOCK_STATE_REGISTRY);
}
