// Stand-in for Minecraft's ClientChunkCache: a square of chunk slots around the view centre.
package net.minecraft.client.multiplayer;

import java.util.concurrent.atomic.AtomicReferenceArray;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;

public class ClientChunkCache {
    public volatile Storage storage;

    public ClientChunkCache(ChunkPos center, int viewDistance) {
        this.storage = new Storage(center, viewDistance);
    }

    /** Null when the chunk is not held; the client never loads one itself. */
    public LevelChunk getChunk(int chunkX, int chunkZ, ChunkStatus status, boolean load) {
        int index = storage.index(chunkX, chunkZ);
        LevelChunk chunk = index < 0 ? null : storage.chunks.get(index);
        return chunk != null && chunk.getPos().x() == chunkX && chunk.getPos().z() == chunkZ ? chunk : null;
    }

    public void replace(LevelChunk chunk) {
        int index = storage.index(chunk.getPos().x(), chunk.getPos().z());
        if (index >= 0) storage.chunks.set(index, chunk);
    }

    /** Forgets the chunk, as when the server unloads it for this client. */
    public void drop(int chunkX, int chunkZ) {
        if (getChunk(chunkX, chunkZ, ChunkStatus.FULL, false) != null) storage.chunks.set(storage.index(chunkX, chunkZ), null);
    }

    /** The stand-in draws nothing, so a section's emptiness changes nothing here. */
    public void onSectionEmptinessChanged(int x, int sectionY, int z, boolean empty) {
    }

    public static final class Storage {
        public final AtomicReferenceArray<LevelChunk> chunks;
        private final ChunkPos center;
        private final int viewDistance;
        private final int size;

        Storage(ChunkPos center, int viewDistance) {
            this.center = center;
            this.viewDistance = viewDistance;
            this.size = viewDistance * 2 + 1;
            this.chunks = new AtomicReferenceArray<>(size * size);
        }

        int index(int chunkX, int chunkZ) {
            if (Math.abs(chunkX - center.x()) > viewDistance || Math.abs(chunkZ - center.z()) > viewDistance) return -1;
            return Math.floorMod(chunkX, size) + Math.floorMod(chunkZ, size) * size;
        }
    }
}
