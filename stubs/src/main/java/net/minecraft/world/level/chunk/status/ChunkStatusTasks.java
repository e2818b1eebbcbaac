// Stand-in for Minecraft's ChunkStatusTasks: the light step every generated chunk passes.
package net.minecraft.world.level.chunk.status;

import java.util.concurrent.CompletableFuture;

import net.minecraft.server.level.GenerationChunkHolder;
import net.minecraft.util.StaticCache2D;
import net.minecraft.world.level.chunk.ChunkAccess;

public final class ChunkStatusTasks {
    private ChunkStatusTasks() {
    }

    /** Hands the chunk to its level's light engine, which notes whether its light must be recomputed. */
    public static CompletableFuture<ChunkAccess> initializeLight(WorldGenContext context, ChunkStep step,
            StaticCache2D<GenerationChunkHolder> holders, ChunkAccess chunk) {
        context.level().getChunkSource().getLightEngine().initializeLight(chunk.getPos(), chunk.isLightCorrect());
        return CompletableFuture.completedFuture(chunk);
    }
}
