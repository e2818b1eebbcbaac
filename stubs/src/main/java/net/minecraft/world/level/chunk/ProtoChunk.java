// Stand-in for Minecraft's ProtoChunk: a chunk being generated or read, before it is loaded.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.ChunkPos;

public class ProtoChunk extends ChunkAccess {
    public ProtoChunk(ChunkPos pos, int minY, LevelChunkSection[] sections) {
        super(pos, minY, sections);
    }
}
