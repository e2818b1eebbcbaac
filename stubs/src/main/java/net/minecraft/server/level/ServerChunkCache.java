// Stand-in for Minecraft's ServerChunkCache: loaded chunks; a missing chunk is read back from its
// unloaded data or generated flat, passing the light step before it becomes a LevelChunk.
package net.minecraft.server.level;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.chunk.status.ChunkStatusTasks;
import net.minecraft.world.level.chunk.status.ChunkStep;
import net.minecraft.world.level.chunk.status.WorldGenContext;
import net.minecraft.world.level.chunk.storage.SerializableChunkData;
import net.minecraft.util.StaticCache2D;

public class ServerChunkCache {
    public final ChunkMap chunkMap;
    final Map<Long, LevelChunk> loaded = new LinkedHashMap<>();
    private final Map<Long, SerializableChunkData> unloaded = new HashMap<>();
    private final ServerLevel level;
    private final ThreadedLevelLightEngine lightEngine;

    ServerChunkCache(ServerLevel level) {
        this.level = level;
        this.chunkMap = new ChunkMap(level, this);
        this.lightEngine = new ThreadedLevelLightEngine(level.getMinY() >> 4, level.getSectionsCount());
    }

    public ThreadedLevelLightEngine getLightEngine() {
        return lightEngine;
    }

    /** Null when the chunk is not loaded; never loads it. */
    public LevelChunk getChunkNow(int chunkX, int chunkZ) {
        return loaded.get(ChunkPos.pack(chunkX, chunkZ));
    }

    /** Loads the chunk, from its unloaded data or by generating it. */
    public LevelChunk getChunk(int chunkX, int chunkZ) {
        long key = ChunkPos.pack(chunkX, chunkZ);
        LevelChunk chunk = loaded.get(key);
        if (chunk != null) return chunk;
        ChunkPos pos = new ChunkPos(chunkX, chunkZ);
        SerializableChunkData data = unloaded.remove(key);
        ChunkAccess proto = data != null ? data.read(level, null, null, pos) : generate(pos);
        chunk = new LevelChunk(level, proto);
        loaded.put(key, chunk);
        return chunk;
    }

    private ChunkAccess generate(ChunkPos pos) {
        LevelChunkSection[] sections = new LevelChunkSection[level.getSectionsCount()];
        for (int i = 0; i < sections.length; i++) sections[i] = new LevelChunkSection();
        ProtoChunk chunk = new ProtoChunk(pos, level.getMinY(), sections);
        for (int layer = 0; layer < level.layers().size(); layer++) {
            Block block = level.layers().get(layer);
            for (int x = 0; x < 16; x++) {
                for (int z = 0; z < 16; z++) {
                    chunk.setBlockState(new BlockPos(pos.getMinBlockX() + x, level.getMinY() + layer, pos.getMinBlockZ() + z),
                            block.defaultBlockState());
                }
            }
        }
        return ChunkStatusTasks.initializeLight(new WorldGenContext(level), new ChunkStep(), new StaticCache2D<>(), chunk).join();
    }

    /** Loads every chunk within radius chunks of the centre on each axis. */
    public void loadArea(ChunkPos center, int radius) {
        for (int x = -radius; x <= radius; x++) {
            for (int z = -radius; z <= radius; z++) getChunk(center.x() + x, center.z() + z);
        }
    }

    /** Keeps the chunk's data in memory until it is loaded again. */
    public void unload(int chunkX, int chunkZ) {
        LevelChunk chunk = loaded.remove(ChunkPos.pack(chunkX, chunkZ));
        if (chunk != null) unloaded.put(ChunkPos.pack(chunkX, chunkZ), SerializableChunkData.copyOf(chunk));
    }
}
