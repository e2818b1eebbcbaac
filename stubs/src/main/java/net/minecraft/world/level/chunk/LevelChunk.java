// Stand-in for Minecraft's LevelChunk: a loaded chunk of a level.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.Level;

public class LevelChunk extends ChunkAccess {
    private final Level level;

    public LevelChunk(Level level, ChunkAccess proto) {
        super(proto.pos, proto.minY, proto.sections);
        this.level = level;
        this.heightmaps.putAll(proto.heightmaps);
        setLightCorrect(proto.isLightCorrect());
    }

    public Level getLevel() {
        return level;
    }

    /** Unloaded chunks are kept in memory whether changed or not, so there is nothing to mark. */
    public void markUnsaved() {
    }

    /** The stand-in computes no light, so there are no light sources to find. */
    public void initializeLightSources() {
    }

    /** A copy with its own sections, as a client receives the chunk. */
    public LevelChunk copyFor(Level level) {
        LevelChunkSection[] copies = new LevelChunkSection[sections.length];
        for (int i = 0; i < copies.length; i++) copies[i] = sections[i].copy();
        return new LevelChunk(level, new ProtoChunk(pos, minY, copies));
    }
}
