/*
 * Sweeps banned blocks out of chunks as they are read from storage, using the same per-section
 * sweep and block-count refresh as at generation time. When any section changes, the light
 * engine's queued sky and block data for each of the chunk's light sections is cleared and its
 * retained data for the chunk is released. The heightmaps are then rebuilt from the swept blocks
 * and the chunk is flagged as needing light.
 */
package com.galnera.blockbreak.mixin;

import com.galnera.blockbreak.fixup.HeightmapFixer;
import com.galnera.blockbreak.rule.RuleSet;
import com.galnera.blockbreak.server.BlockBreakServer;
import com.galnera.blockbreak.sweep.PaletteSweeper;

import net.minecraft.core.SectionPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.village.poi.PoiManager;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.chunk.storage.RegionStorageInfo;
import net.minecraft.world.level.chunk.storage.SerializableChunkData;
import net.minecraft.world.level.lighting.LevelLightEngine;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * The load-time half of the filter: strips banned blocks from chunks as they are read from storage.
 */
@Mixin(SerializableChunkData.class)
public class SerializableChunkDataMixin {
    /**
     * Injected at RETURN so that the ProtoChunk built by read is available from the callback.
     */
    @Inject(method = "read", at = @At("RETURN"))
    private void blockbreak$filterOnLoad(ServerLevel level, PoiManager poiManager, RegionStorageInfo regionStorageInfo,
            ChunkPos chunkPos, CallbackInfoReturnable<ProtoChunk> cir) {
        RuleSet rules = BlockBreakServer.rules();
        if (rules.isEmpty()) {
            return;
        }
        ProtoChunk chunk = cir.getReturnValue();
        // A null result is left as it is.
        if (chunk == null) {
            return;
        }

        boolean swept = false;
        for (LevelChunkSection section : chunk.getSections()) {
            if (section != null && PaletteSweeper.sweep(section, rules) != PaletteSweeper.Outcome.UNCHANGED) {
                section.recalcBlockCounts();
                swept = true;
            }
        }
        if (swept) {
            blockbreak$invalidateLight(level, chunkPos, chunk);
        }
    }

    /**
     * Called only when at least one section changed during the load sweep.
     */
    private static void blockbreak$invalidateLight(ServerLevel level, ChunkPos chunkPos, ProtoChunk chunk) {
        LevelLightEngine lightEngine = level.getChunkSource().getLightEngine();
        // Clear queued block and sky light data for every light section of the chunk
        for (int sectionY = lightEngine.getMinLightSection(); sectionY < lightEngine.getMaxLightSection(); sectionY++) {
            SectionPos sectionPos = SectionPos.of(chunkPos, sectionY);
            lightEngine.queueSectionData(LightLayer.BLOCK, sectionPos, null);
            lightEngine.queueSectionData(LightLayer.SKY, sectionPos, null);
        }
        // Discard the engine's retained light data for this chunk.
        lightEngine.retainData(chunkPos, false);

        // The heightmaps read with the chunk describe the blocks before the sweep, so they are
        // rebuilt from the current sections.
        HeightmapFixer.prime(chunk);
        // Flags the saved lighting as no longer valid for the swept chunk.
        chunk.setLightCorrect(false);
    }
}
