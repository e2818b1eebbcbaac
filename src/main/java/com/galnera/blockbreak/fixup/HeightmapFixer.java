/*
 * Rebuilds every heightmap type that is kept after world generation, from the chunk's block
 * states, and stores the result back into the chunk. prime scans sections from the highest filled
 * one downward, and each layer from the top. For each column and heightmap type it records the
 * first block that the type's opacity predicate accepts. The scan stops early once every column is
 * resolved for every type. Columns with no match keep the chunk's minimum Y. The heights are then
 * packed relative to minY into bit storage and written as raw heightmap data.
 */
package com.galnera.blockbreak.fixup;

import java.util.Arrays;
import java.util.function.Predicate;

import net.minecraft.core.SectionPos;
import net.minecraft.util.Mth;
import net.minecraft.util.SimpleBitStorage;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * Rebuilds the {@link Heightmap}s kept after world generation from a top-down scan of the chunk's
 * columns, and writes them into the chunk.
 */
public final class HeightmapFixer {
    /**
     * Computed once at class load. Its order fixes bit h of the pending masks and index h of the
     * column arrays in prime.
     */
    private static final Heightmap.Types[] LIVE_TYPES = Arrays.stream(Heightmap.Types.values())
            .filter(Heightmap.Types::keepAfterWorldgen).toArray(Heightmap.Types[]::new);
    /**
     * One entry per x/z column of a 16 by 16 chunk. Index c is x = c & 15 and z = c >> 4, so c =
     * 17 is x 1, z 1.
     */
    private static final int COLUMNS = 16 * 16;

    private HeightmapFixer() {}

    public static void prime(ChunkAccess chunk) {
        int heightmapCount = LIVE_TYPES.length;
        int minY = chunk.getMinY();
        Predicate<BlockState>[] opaque = new Predicate[heightmapCount];
        int[][] columns = new int[heightmapCount][COLUMNS];
        for (int h = 0; h < heightmapCount; h++) {
            opaque[h] = LIVE_TYPES[h].isOpaque();
            // A column keeps minY when nothing matches, which is stored as 0 after the minY offset
            // below.
            Arrays.fill(columns[h], minY);
        }

        // One bit per heightmap type; with three types this is (1 << 3) - 1 = 0b111.
        int fullMask = (1 << heightmapCount) - 1;
        int[] pending = new int[COLUMNS]; // pending[c] bit h set while heightmap h of column c is unresolved
        Arrays.fill(pending, fullMask);
        // Counts the columns that still have a bit set. Reaching 0 ends both scan loops early.
        int unresolved = COLUMNS;

        LevelChunkSection[] sections = chunk.getSections();
        // If the highest filled index is negative, this loop does not run and every height stays
        // at minY.
        for (int s = chunk.getHighestFilledSectionIndex(); s >= 0 && unresolved > 0; s--) {
            LevelChunkSection section = sections[s];
            if (section.hasOnlyAir()) {
                continue; // an all-air section cannot set any heightmap
            }
            // World Y of the section's bottom layer; section Y -4 gives block Y -64.
            int sectionBase = SectionPos.sectionToBlockCoord(chunk.getSectionYFromSectionIndex(s));
            for (int localY = 15; localY >= 0 && unresolved > 0; localY--) {
                for (int column = 0; column < COLUMNS; column++) {
                    int needs = pending[column];
                    if (needs == 0) {
                        continue;
                    }
                    BlockState state = section.getBlockState(column & 15, localY, column >> 4);
                    if (state.isAir()) {
                        continue;
                    }
                    int rest = needs;
                    for (int h = 0; h < heightmapCount; h++) { // the first matching block from the top sets the height
                        if ((rest & (1 << h)) != 0 && opaque[h].test(state)) {
                            // The stored height is the Y just above the matching block: section
                            // base 0 with localY 5 stores 6.
                            columns[h][column] = sectionBase + localY + 1;
                            rest &= ~(1 << h);
                        }
                    }
                    // pending and unresolved are updated only when this block cleared at least one
                    // bit.
                    if (rest != needs) {
                        pending[column] = rest;
                        if (rest == 0) {
                            unresolved--;
                        }
                    }
                }
            }
        }

        // For a chunk 384 blocks tall, ceillog2(385) = 9 bits.
        int bits = Mth.ceillog2(chunk.getHeight() + 1); // bits per entry, enough for heights 0..height
        for (int h = 0; h < heightmapCount; h++) {
            SimpleBitStorage storage = new SimpleBitStorage(bits, COLUMNS);
            int[] column = columns[h];
            for (int i = 0; i < COLUMNS; i++) {
                // Values are stored relative to minY so they fall in 0..height: with minY -64, a
                // height of 64 is stored as 128.
                storage.set(i, column[i] - minY);
            }
            chunk.getOrCreateHeightmapUnprimed(LIVE_TYPES[h]).setRawData(chunk, LIVE_TYPES[h], storage.getRaw());
        }
    }
}
