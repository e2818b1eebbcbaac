// Stand-in for Minecraft's ThreadedLevelLightEngine: the server's light engine; its tasks complete at once.
package net.minecraft.server.level;

import java.util.concurrent.CompletableFuture;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.lighting.LevelLightEngine;

public class ThreadedLevelLightEngine extends LevelLightEngine {
    public ThreadedLevelLightEngine(int minBlockSection, int sectionCount) {
        super(minBlockSection, sectionCount);
    }

    /** Without computed light there is nothing to switch off. */
    public void setLightEnabled(ChunkPos pos, boolean enabled) {
    }

    public CompletableFuture<?> waitForPendingTasks(int chunkX, int chunkZ) {
        return CompletableFuture.completedFuture(null);
    }

    /** Without computed light there is nothing to propagate. */
    public void propagateLightSources(ChunkPos pos) {
    }
}
