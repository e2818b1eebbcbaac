// Stand-in for Minecraft's ClientLevel: the client's copy of the chunks around the player.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.lighting.LevelLightEngine;

public class ClientLevel extends Level {
    private final ClientChunkCache chunkSource;
    private final LevelLightEngine lightEngine;
    /** Each setSectionRangeDirty call: min x, y, z, max x, y, z in section coordinates. */
    public final List<int[]> dirtySections = new ArrayList<>();

    /** Copies the server level's loaded chunks within viewDistance of the centre. */
    public ClientLevel(ServerLevel source, ChunkPos center, int viewDistance) {
        super(source.dimension(), source.getMinY(), source.getSectionsCount());
        this.chunkSource = new ClientChunkCache(center, viewDistance);
        this.lightEngine = new LevelLightEngine(source.getMinY() >> 4, source.getSectionsCount());
        // Minecraft's ClientLevel gets its chunks from server packets; this stub instead copies
        // the server level's loaded chunks once, at construction.
        for (int x = -viewDistance; x <= viewDistance; x++) {
            for (int z = -viewDistance; z <= viewDistance; z++) {
                LevelChunk chunk = source.getChunkSource().getChunkNow(center.x() + x, center.z() + z);
                if (chunk != null) chunkSource.replace(chunk.copyFor(this));
            }
        }
    }

    public ClientChunkCache getChunkSource() {
        return chunkSource;
    }

    @Override
    public LevelLightEngine getLightEngine() {
        return lightEngine;
    }

    /** Air where no chunk is held. */
    @Override
    public BlockState getBlockState(BlockPos pos) {
        LevelChunk chunk = chunkSource.getChunk(pos.getX() >> 4, pos.getZ() >> 4, null, false);
        return chunk == null ? Blocks.AIR.defaultBlockState() : chunk.getBlockState(pos);
    }

    @Override
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        LevelChunk chunk = chunkSource.getChunk(pos.getX() >> 4, pos.getZ() >> 4, null, false);
        if (chunk == null) return false;
        chunk.setBlockState(pos, state);
        return true;
    }

    /**
     * This only records the range, unlike Minecraft, where the sections are marked for
     * re-rendering.
     */
    public void setSectionRangeDirty(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
        dirtySections.add(new int[]{minX, minY, minZ, maxX, maxY, maxZ});
    }
}
