// Stand-in for Minecraft's ChunkAccess: a chunk column of sections, its heightmaps and light flag.
package net.minecraft.world.level.chunk;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

public abstract class ChunkAccess {
    protected final ChunkPos pos;
    protected final int minY;
    protected final LevelChunkSection[] sections;
    protected final Map<Heightmap.Types, Heightmap> heightmaps = new EnumMap<>(Heightmap.Types.class);
    private boolean lightCorrect = true;

    protected ChunkAccess(ChunkPos pos, int minY, LevelChunkSection[] sections) {
        this.pos = pos;
        this.minY = minY;
        this.sections = sections;
    }

    public ChunkPos getPos() {
        return pos;
    }

    public LevelChunkSection[] getSections() {
        return sections;
    }

    public int getMinY() {
        return minY;
    }

    public int getHeight() {
        return sections.length * 16;
    }

    public int getHighestFilledSectionIndex() {
        for (int i = sections.length - 1; i >= 0; i--) {
            if (!sections[i].hasOnlyAir()) return i;
        }
        return -1;
    }

    public int getSectionYFromSectionIndex(int index) {
        return (minY >> 4) + index;
    }

    public int getSectionIndex(int blockY) {
        return (blockY >> 4) - (minY >> 4);
    }

    public Heightmap getOrCreateHeightmapUnprimed(Heightmap.Types type) {
        return heightmaps.computeIfAbsent(type, t -> new Heightmap(this));
    }

    public void setLightCorrect(boolean lightCorrect) {
        this.lightCorrect = lightCorrect;
    }

    public boolean isLightCorrect() {
        return lightCorrect;
    }

    public BlockState getBlockState(BlockPos pos) {
        int index = getSectionIndex(pos.getY());
        if (index < 0 || index >= sections.length) return Blocks.AIR.defaultBlockState();
        return sections[index].getBlockState(pos.getX() & 15, pos.getY() & 15, pos.getZ() & 15);
    }

    /** Sets the state and raises each heightmap the new state tops. Returns the old state. */
    public BlockState setBlockState(BlockPos pos, BlockState state) {
        int index = getSectionIndex(pos.getY());
        if (index < 0 || index >= sections.length) return state;
        BlockState old = sections[index].setBlockState(pos.getX() & 15, pos.getY() & 15, pos.getZ() & 15, state);
        // Heightmaps here only rise; Minecraft's heightmap update also scans down for the next
        // opaque block when the top one is removed.
        for (Heightmap.Types type : Heightmap.Types.values()) {
            Heightmap map = getOrCreateHeightmapUnprimed(type);
            if (type.isOpaque().test(state) && pos.getY() + 1 > map.getFirstAvailable(pos.getX() & 15, pos.getZ() & 15)) {
                map.set(pos.getX() & 15, pos.getZ() & 15, pos.getY() + 1);
            }
        }
        // Returns the old state even when it equals the new one; Minecraft's LevelChunk returns
        // null then.
        return old;
    }
}
