// Stand-in for Minecraft's LevelExtractor: adds the crack of the block the player is breaking.
package net.minecraft.client.renderer.extract;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.renderer.state.level.BlockBreakingRenderState;
import net.minecraft.client.renderer.state.level.LevelRenderState;

public class LevelExtractor {
    /**
     * Ignores the camera; the game adds every tracked break near it.
     */
    public void extractBlockDestroyAnimation(Camera camera, LevelRenderState levelRenderState) {
        MultiPlayerGameMode gameMode = Minecraft.getInstance().gameMode;
        if (gameMode != null && gameMode.getDestroyStage() >= 0) {
            levelRenderState.blockBreakingRenderStates.add(
                    new BlockBreakingRenderState(gameMode.getDestroyBlockPos(), gameMode.getDestroyStage()));
        }
    }
}
