package com.galnera.blockbreak.sweep;

import it.unimi.dsi.fastutil.ints.IntList;
import it.unimi.dsi.fastutil.objects.Object2LongMap;

import java.util.function.IntConsumer;

import net.minecraft.util.BitStorage;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.material.FluidState;

import org.jspecify.annotations.Nullable;

/**
 * Counting helpers for {@link PaletteSweeper}.
 */
public final class SectionCounter {

    /**
     * Packed layout: high 12 bits hold the palette index, low 20 bits the registry id. For
     * example, paletteId 3 and stateId 10 pack to (3 << 20) | 10 = 3145738.
     */
    private static final int STATE_BITS   = 20;
    private static final int STATE_MASK   = (1 << STATE_BITS) - 1;
    /**
     * 2^12 - 1 = 4095. STATE_MASK is 2^20 - 1 = 1048575.
     */
    private static final int MAX_PALETTE_ID = (1 << (Integer.SIZE - STATE_BITS)) - 1;

    private SectionCounter() {
    }

    /**
     * Position-reporting visitor for the sweep + tally paths. Receives the
     * block state of each counted block and its index inside the section.
     *
     * <p>The {@code Nullable} overloads of {@link PaletteSweeper#sweep} and
     * {@code tally} take a {@code null} sink when no positions are needed.
     */
    @FunctionalInterface
    public interface PositionSink {
        void accept(BlockState state, int positionIndex);
    }

    /** Packs {@code (paletteId, stateId)} — section-local palette id and global registry id. */
    public static int pack(int paletteId, BlockState state) {
        int stateId = Block.BLOCK_STATE_REGISTRY.getId(state);
        // An out-of-range value would spill into the other field, so it is rejected rather than
        // truncated.
        if (paletteId > MAX_PALETTE_ID || stateId < 0 || stateId > STATE_MASK) {
            throw new IllegalArgumentException(
                    "cannot pack paletteId=" + paletteId + " stateId=" + stateId);
        }
        return (paletteId << STATE_BITS) | stateId;
    }

    public static int paletteIdOf(int packed) {
        // The unsigned shift brings back palette ids of 2048 and above, whose top bit lands in the
        // sign bit, as non-negative.
        return packed >>> STATE_BITS;
    }

    public static BlockState stateOf(int packed) {
        return Block.BLOCK_STATE_REGISTRY.byIdOrThrow(packed & STATE_MASK);
    }

    /** Convenience overload for callers without a position sink. */
    public static long tally(BitStorage storage,
                             IntList rewritten,
                             Object2LongMap<BlockState> into) {
        return tally(storage, rewritten, into, null);
    }

    /**
     * Counts the positions of each rewritten entry in {@code storage}, one
     * pass. Merges into {@code into} and returns the total count. When
     * {@code sink} is non-null it also receives the section-relative block
     * index (0‒4095 for a 16×16×16 section) of each counted position.
     */
    public static long tally(BitStorage storage,
                             IntList rewritten,
                             Object2LongMap<BlockState> into,
                             @Nullable PositionSink sink) {
        int n = rewritten.size();
        if (n == 0) return 0L;

        // counts[i] belongs to paletteIds[i]. Each stored id is credited to the first slot that
        // matches it.
        int[] paletteIds = new int[n];
        long[] counts = new long[n];
        for (int i = 0; i < n; i++) {
            paletteIds[i] = paletteIdOf(rewritten.getInt(i));
        }

        if (sink == null) {
            // Each position does a linear scan over the slots, one slot per removed palette entry.
            storage.getAll(id -> {
                for (int i = 0; i < paletteIds.length; i++) {
                    if (paletteIds[i] == id) {
                        counts[i]++;
                        return;
                    }
                }
            });
        } else {
            BlockState[] stateOfSlot = new BlockState[n];
            for (int i = 0; i < n; i++) {
                stateOfSlot[i] = stateOf(rewritten.getInt(i));
            }
            storage.getAll(new IntConsumer() {
                // Relies on getAll visiting storage indices in ascending order, so this running
                // counter equals the section index.
                private int index;

                @Override
                public void accept(int id) {
                    int pos = index++;
                    for (int i = 0; i < paletteIds.length; i++) {
                        if (paletteIds[i] == id) {
                            counts[i]++;
                            sink.accept(stateOfSlot[i], pos);
                            return;
                        }
                    }
                }
            });
        }

        long total = 0L;
        for (int i = 0; i < n; i++) {
            // Slots that matched no position add nothing to into, so into gets no zero-count
            // entries.
            if (counts[i] == 0L) continue;
            into.mergeLong(stateOf(rewritten.getInt(i)), counts[i], Long::sum);
            total += counts[i];
        }
        return total;
    }

    /**
     * Zeroes the section's block and fluid counters so it reads as empty.
     */
    public static void markEmpty(LevelChunkSection section) {
        section.nonEmptyBlockCount = 0;
        section.tickingBlockCount = 0;
        section.fluidCount = 0;
        section.tickingFluidCount = 0;
    }

    /**
     * Subtracts {@code count} removed blocks of {@code state} from the
     * section's block and fluid counters.
     */
    public static void applyRemoval(LevelChunkSection section, BlockState state, long count) {
        // Air removals and non-positive counts leave the counters untouched.
        if (count <= 0L || state.isAir()) return;

        // The counters are shorts, and clamping keeps a huge count from wrapping. A 16x16x16
        // section holds at most 4096 blocks.
        short n = (short) Math.min(count, Short.MAX_VALUE);

        section.nonEmptyBlockCount -= (short) n;
        // Ticking and fluid counters drop only when the removed state itself ticks or holds a
        // fluid.
        if (state.isRandomlyTicking()) section.tickingBlockCount -= n;

        FluidState fluid = state.getFluidState();
        if (!fluid.isEmpty()) {
            section.fluidCount -= n;
            if (fluid.isRandomlyTicking()) section.tickingFluidCount -= n;
        }
    }
}
