// Stand-in for Minecraft's ThreadedLevelLightEngine: the server's light engine; its tasks complete at once.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.lighting.LevelLightEngine;

public class ThreadedLevelLightEngine extends LevelLightEngine {
    private final Set<ChunkPos> disabled = new HashSet<>();
    /** Chunks whose light sources were propagated, in order. */
    public final List<ChunkPos> propagated = new ArrayList<>();

    public ThreadedLevelLightEngine(int minBlockSection, int sectionCount) {
        super(minBlockSection, sectionCount);
    }

    public void setLightEnabled(ChunkPos pos, boolean enabled) {
        if (enabled) disabled.remove(pos); else disabled.add(pos);
    }

    public boolean isLightEnabled(ChunkPos pos) {
        return !disabled.contains(pos);
    }

    public CompletableFuture<?> waitForPendingTasks(int chunkX, int chunkZ) {
        return CompletableFuture.completedFuture(null);
    }

    public void propagateLightSources(ChunkPos pos) {
        propagated.add(pos);
    }
}
