// Stand-in for Minecraft's Heightmap: per column, one above the highest block a type counts.
package net.minecraft.world.level.levelgen;

import java.util.function.Predicate;

import net.minecraft.util.Mth;
import net.minecraft.util.SimpleBitStorage;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;

public class Heightmap {
    private final ChunkAccess chunk;
    private final int bits;
    private SimpleBitStorage data;

    public Heightmap(ChunkAccess chunk) {
        this.chunk = chunk;
        this.bits = Mth.ceillog2(chunk.getHeight() + 1);
        this.data = new SimpleBitStorage(bits, 256);
    }

    /**
     * The chunk and type arguments go unused, unlike Minecraft, which copies raw in only when its
     * length matches and otherwise recomputes this heightmap from the chunk.
     */
    public void setRawData(ChunkAccess chunk, Types type, long[] raw) {
        this.data = new SimpleBitStorage(bits, 256, raw);
    }

    public long[] getRawData() {
        return data.getRaw();
    }

    public int getFirstAvailable(int x, int z) {
        return data.get(x + z * 16) + chunk.getMinY();
    }

    public void set(int x, int z, int height) {
        data.set(x + z * 16, height - chunk.getMinY());
    }

    public enum Types {
        WORLD_SURFACE_WG(false, state -> !state.isAir()),
        WORLD_SURFACE(true, state -> !state.isAir()),
        OCEAN_FLOOR_WG(false, BlockState::blocksMotion),
        OCEAN_FLOOR(true, BlockState::blocksMotion),
        MOTION_BLOCKING(true, state -> state.blocksMotion() || !state.getFluidState().isEmpty()),
        /**
         * Unlike Minecraft, leaves are not excluded here, so this predicate matches
         * MOTION_BLOCKING's.
         */
        MOTION_BLOCKING_NO_LEAVES(true, state -> state.blocksMotion() || !state.getFluidState().isEmpty());

        private final boolean keepAfterWorldgen;
        private final Predicate<BlockState> opaque;

        Types(boolean keepAfterWorldgen, Predicate<BlockState> opaque) {
            this.keepAfterWorldgen = keepAfterWorldgen;
            this.opaque = opaque;
        }

        public boolean keepAfterWorldgen() {
            return keepAfterWorldgen;
        }

        public Predicate<BlockState> isOpaque() {
            return opaque;
        }
    }
}
