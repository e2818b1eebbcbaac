// Stand-in for Minecraft's BlockBreakingRenderState: a crack to draw on a block, at a stage 0..9.
package net.minecraft.client.renderer.state.level;

import net.minecraft.core.BlockPos;

public record BlockBreakingRenderState(BlockPos blockPos, int progress) {
}
