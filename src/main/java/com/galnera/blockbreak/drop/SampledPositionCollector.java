package com.galnera.blockbreak.drop;

import com.galnera.blockbreak.sweep.SweepScheduler;

import it.unimi.dsi.fastutil.objects.Reference2ObjectOpenHashMap;

import java.util.Arrays;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * Memory-bounded {@link SweepScheduler.PositionSink}: collects packed
 * {@link net.minecraft.core.BlockPos#asLong} anchors per block-state. Each state gets a capped,
 * stride-sampled reservoir holding at most {@link #ANCHORS_PER_STATE} anchors regardless of how
 * many blocks it sees; on overflow every other anchor is dropped and the sampling stride doubles.
 */
public final class SampledPositionCollector implements SweepScheduler.PositionSink {

    /** Anchors kept per block-state — ~8 KB worst case. */
    public static final int ANCHORS_PER_STATE = 1024;

    private static final int INITIAL_CAPACITY = 16;

    /**
     * Keyed by identity (==), so each distinct state instance gets its own reservoir.
     */
    private final Reference2ObjectOpenHashMap<BlockState, Reservoir> reservoirs = new Reference2ObjectOpenHashMap<>();
    private int originX;
    private int originY;
    private int originZ;

    @Override
    public void at(int baseX, int baseY, int baseZ) {
        // Sets the base for the packed offsets in the accept calls that follow; call it before
        // accepting positions for a new base.
        originX = baseX;
        originY = baseY;
        originZ = baseZ;
    }

    @Override
    public void accept(BlockState state, int packedXyz) {
        Reservoir reservoir = reservoirs.get(state);
        if (reservoir == null) {
            reservoir = new Reservoir();
            reservoirs.put(state, reservoir);
        }
        // The first block of a new state is always kept, since pending starts at 0.
        if (reservoir.skip()) return;
        // Packed layout: x in bits 0–3, z in bits 4–7, y from bit 8 upward. For example, 0x123
        // gives x + 3, z + 2, y + 1.
        reservoir.keep(BlockPos.asLong(
                originX + (packedXyz & 15),
                originY + (packedXyz >> 8),
                originZ + (packedXyz >> 4 & 15)));
    }

    public boolean isEmpty() {
        return reservoirs.isEmpty();
    }

    /** Captured anchors for {@code state}, or null when that state was never seen. */
    @Nullable
    public long[] anchors(BlockState state) {
        Reservoir reservoir = reservoirs.get(state);
        return reservoir == null ? null : reservoir.toArray();
    }

    /** Stride-sampled buffer of packed block positions; see {@link SampledPositionCollector}. */
    private static final class Reservoir {
        private long[] data = new long[INITIAL_CAPACITY];
        private int size;
        /** Keep one anchor, then skip {@code stride - 1} before the next — doubled per overflow. */
        private int stride = 1;
        private int pending;

        /** True when the current block should not be sampled. */
        private boolean skip() {
            if (pending > 0) {
                pending--;
                return true;
            }
            return false;
        }

        private void keep(long packedPos) {
            if (size == data.length) {
                if (data.length < ANCHORS_PER_STATE) {
                    // Grows by doubling, 16, 32, … up to ANCHORS_PER_STATE, before any thinning
                    // starts.
                    data = Arrays.copyOf(data, Math.min(ANCHORS_PER_STATE, data.length * 2));
                } else {
                    // At capacity: keep every other remembered anchor and coarsen future
                    // sampling to match, so memory stays flat.
                    int kept = 0;
                    // Keeps even indices, so 1024 anchors become 512 and the stride becomes 2. The
                    // survivors and future samples then share one spacing.
                    for (int i = 0; i < size; i += 2) data[kept++] = data[i];
                    size = kept;
                    stride <<= 1;
                }
            }
            // Skips the next stride - 1 blocks of this state before sampling again.
            pending = stride - 1;
            data[size++] = packedPos;
        }

        private long[] toArray() {
            // Returns a copy trimmed to size; later accepts do not change it.
            return Arrays.copyOf(data, size);
        }
    }
}
