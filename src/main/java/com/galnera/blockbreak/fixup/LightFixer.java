package com.galnera.blockbreak.fixup;

import java.util.List;

import net.minecraft.core.SectionPos;
import net.minecraft.network.protocol.game.ClientboundLightUpdatePacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.ThreadedLevelLightEngine;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.DataLayer;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.lighting.LayerLightEventListener;

/**
 * Recomputes lighting for a chunk the sweeper just altered, then sends the corrected light to the
 * players tracking it.
 */
public final class LightFixer {
    private LightFixer() {}

    /**
     * Rebuilds light for the chunk. When queueBlockLight is false, no block-light layer is queued,
     * and only sky light gets a fresh layer.
     */
    public static void relight(ServerLevel level, ChunkAccess chunk, boolean queueBlockLight) {
        ServerChunkCache chunkSource = level.getChunkSource();
        ThreadedLevelLightEngine engine = chunkSource.getLightEngine();
        ChunkPos pos = chunk.getPos();

        // Retained data is dropped and light is switched off before the layers are replaced and
        // section status is rebuilt.
        engine.retainData(pos, false); // drop the engine's retained data for this chunk
        engine.setLightEnabled(pos, false);

        LayerLightEventListener skyLayer = engine.getLayerListener(LightLayer.SKY);
        LayerLightEventListener blockLayer = queueBlockLight ? engine.getLayerListener(LightLayer.BLOCK) : null;
        for (int sectionY = engine.getMinLightSection(); sectionY < engine.getMaxLightSection(); sectionY++) {
            SectionPos sectionPos = SectionPos.of(pos, sectionY);
            // Sections the engine holds data for get an empty layer; block light only when requested.
            engine.queueSectionData(LightLayer.SKY, sectionPos,
                    skyLayer.getDataLayerData(sectionPos) != null ? new DataLayer() : null);
            engine.queueSectionData(LightLayer.BLOCK, sectionPos,
                    blockLayer != null && blockLayer.getDataLayerData(sectionPos) != null ? new DataLayer() : null);
        }

        LevelChunkSection[] sections = chunk.getSections();
        for (int sectionIndex = 0; sectionIndex < sections.length; sectionIndex++) {
            // Every section is first marked empty. The next loop marks only the non-air sections
            // non-empty, so the engine's status matches the swept contents.
            engine.updateSectionStatus(SectionPos.of(pos, chunk.getSectionYFromSectionIndex(sectionIndex)), true);
        }
        for (int sectionIndex = 0; sectionIndex < sections.length; sectionIndex++) {
            if (!sections[sectionIndex].hasOnlyAir()) {
                engine.updateSectionStatus(SectionPos.of(pos, chunk.getSectionYFromSectionIndex(sectionIndex)), false);
            }
        }

        // Once pending tasks finish, re-propagate light sources in the 3x3 neighbourhood, then send.
        engine.waitForPendingTasks(pos.x(), pos.z()).thenRun(() -> {
            // Neighbouring chunks are included because light from the changed chunk crosses chunk
            // borders.
            for (int dx = -1; dx <= 1; dx++) {
                for (int dz = -1; dz <= 1; dz++) {
                    engine.propagateLightSources(new ChunkPos(pos.x() + dx, pos.z() + dz));
                }
            }
            announce(level, engine, pos);
        });
    }

    /** Waits for the light engine, then sends the update from the server thread. */
    private static void announce(ServerLevel level, ThreadedLevelLightEngine engine, ChunkPos pos) {
        // A second wait lets the propagation tasks queued above finish before the packet reads the
        // engine.
        engine.waitForPendingTasks(pos.x(), pos.z()).thenRun(() -> {
            MinecraftServer server = level.getServer();
            // Without a server, no update is sent.
            if (server == null) {
                return;
            }
            // The packet is built and sent on the server thread.
            server.execute(() -> send(level, engine, pos));
        });
    }

    private static void send(ServerLevel level, ThreadedLevelLightEngine engine, ChunkPos pos) {
        List<ServerPlayer> trackers = level.getChunkSource().chunkMap.getPlayers(pos, false);
        if (trackers.isEmpty()) {
            return;
        }
        ClientboundLightUpdatePacket packet = new ClientboundLightUpdatePacket(pos, engine, null, null);
        for (ServerPlayer player : trackers) { // the same packet object serves every tracker
            player.connection.send(packet);
        }
    }
}
