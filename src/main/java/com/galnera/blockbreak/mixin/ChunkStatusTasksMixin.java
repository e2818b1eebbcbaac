/*
 * Removes banned blocks from each newly generated chunk at the start of the light-initialization
 * step, so light is later computed from the swept contents. Each non-null section is passed to
 * PaletteSweeper with the current rule set, and any outcome other than UNCHANGED counts as a
 * change. If any section changed, the heightmaps are rebuilt and the chunk's light is flagged as
 * incorrect.
 */
package com.galnera.blockbreak.mixin;

import com.galnera.blockbreak.fixup.HeightmapFixer;
import com.galnera.blockbreak.rule.RuleSet;
import com.galnera.blockbreak.server.BlockBreakServer;
import com.galnera.blockbreak.sweep.PaletteSweeper;

import java.util.concurrent.CompletableFuture;

import net.minecraft.server.level.GenerationChunkHolder;
import net.minecraft.util.StaticCache2D;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.status.ChunkStatusTasks;
import net.minecraft.world.level.chunk.status.ChunkStep;
import net.minecraft.world.level.chunk.status.WorldGenContext;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * The chunk-generation half of the filter. Sweeps banned blocks out of a generated chunk at the start
 * of {@code initializeLight}, before its light is computed.
 */
@Mixin(ChunkStatusTasks.class)
public class ChunkStatusTasksMixin {
    @Inject(method = "initializeLight", at = @At("HEAD"))
    private static void blockbreak$filterBeforeLight(WorldGenContext context, ChunkStep step,
            StaticCache2D<GenerationChunkHolder> holders, ChunkAccess chunk,
            CallbackInfoReturnable<CompletableFuture<ChunkAccess>> cir) {
        RuleSet rules = BlockBreakServer.rules();
        // With an empty rule set the section scan is skipped entirely.
        if (rules.isEmpty()) {
            return;
        }

        boolean swept = false;
        for (LevelChunkSection section : chunk.getSections()) {
            if (section != null && PaletteSweeper.sweep(section, rules) != PaletteSweeper.Outcome.UNCHANGED) {
                // Block counts are refreshed after the sweep so that hasOnlyAir, which
                // HeightmapFixer uses to skip sections, reflects the new contents.
                section.recalcBlockCounts();
                swept = true;
            }
        }
        if (swept) {
            // Runs only after every section is swept, because the rebuild reads all of them.
            HeightmapFixer.prime(chunk);
            chunk.setLightCorrect(false); // light must be recomputed for the swept chunk
        }
    }
}
