// Stand-in for Minecraft's SerializableChunkData: an unloaded chunk kept in memory, read back as a ProtoChunk.
package net.minecraft.world.level.chunk.storage;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.village.poi.PoiManager;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.levelgen.Heightmap;

public class SerializableChunkData {
    private final int minY;
    private final LevelChunkSection[] sections;
    private final Map<Heightmap.Types, long[]> heightmaps = new EnumMap<>(Heightmap.Types.class);

    private SerializableChunkData(LevelChunk chunk) {
        this.minY = chunk.getMinY();
        this.sections = copy(chunk.getSections());
        for (Heightmap.Types type : Heightmap.Types.values()) {
            heightmaps.put(type, chunk.getOrCreateHeightmapUnprimed(type).getRawData().clone());
        }
    }

    public static SerializableChunkData copyOf(LevelChunk chunk) {
        return new SerializableChunkData(chunk);
    }

    private static LevelChunkSection[] copy(LevelChunkSection[] sections) {
        LevelChunkSection[] copies = new LevelChunkSection[sections.length];
        for (int i = 0; i < copies.length; i++) copies[i] = sections[i].copy();
        return copies;
    }

    /**
     * The level, poiManager and regionStorageInfo arguments are ignored, and only sections,
     * minimum Y and heightmaps come back, unlike Minecraft, whose read also restores light,
     * entities, block entities and status.
     */
    public ProtoChunk read(ServerLevel level, PoiManager poiManager, RegionStorageInfo regionStorageInfo, ChunkPos pos) {
        ProtoChunk chunk = new ProtoChunk(pos, minY, copy(sections));
        heightmaps.forEach((type, raw) -> chunk.getOrCreateHeightmapUnprimed(type).setRawData(chunk, type, raw.clone()));
        return chunk;
    }
}
