/*
 * Removes blocks matched by a RuleSet from a chunk section's paletted block container by turning
 * them into air, and offers cheap checks for whether a section needs that work. With a local
 * palette, the sweep replaces banned palette entries with air and leaves storage as is, reporting
 * each replaced entry through rewrittenOut as a packed (palette index, state) value for later
 * counting. With a global palette, it writes the air id into a storage copy for each matching
 * block, counting and reporting each one directly. Either path installs its result by assigning a
 * new container.data, so the container changes only when something matched.
 */
package com.galnera.blockbreak.sweep;

import com.galnera.blockbreak.rule.RuleSet;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.objects.Object2LongMap;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.util.BitStorage;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.GlobalPalette;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.Palette;
import net.minecraft.world.level.chunk.PalettedContainer;

import org.jspecify.annotations.Nullable;

public final class PaletteSweeper {

    public static final BlockState AIR = Blocks.AIR.defaultBlockState();

    /**
     * Tells callers which path changed the container: PALETTE_SWAPPED leaves block counts
     * unadjusted and removals uncounted apart from rewrittenOut, while STORAGE_REWRITTEN has
     * already fed exactTally and the sink.
     */
    public enum Outcome { UNCHANGED, PALETTE_SWAPPED, STORAGE_REWRITTEN }

    private PaletteSweeper() {
    }

    public static Outcome sweep(LevelChunkSection section, RuleSet rules) {
        return sweep(section, rules, null, null);
    }

    public static Outcome sweep(LevelChunkSection section, RuleSet rules,
                                @Nullable IntArrayList rewrittenOut,
                                @Nullable Object2LongMap<BlockState> exactTally) {
        return sweep(section, rules, rewrittenOut, exactTally, null);
    }

    /**
     * Position-reporting variant. The {@link SectionCounter.PositionSink}
     * receives each block removed by a storage rewrite together with its
     * index inside the section.
     */
    public static Outcome sweep(LevelChunkSection section, RuleSet rules,
                                @Nullable IntArrayList rewrittenOut,
                                @Nullable Object2LongMap<BlockState> exactTally,
                                SectionCounter.@Nullable PositionSink sink) {
        // An all-air section can hold no banned block, so it is skipped before its container is
        // read.
        if (section.hasOnlyAir()) return Outcome.UNCHANGED;
        return sweep(section.getStates(), rules, rewrittenOut, exactTally, sink);
    }

    public static Outcome sweep(PalettedContainer<BlockState> container, RuleSet rules) {
        return sweep(container, rules, null, null);
    }

    public static Outcome sweep(PalettedContainer<BlockState> container, RuleSet rules,
                                @Nullable IntArrayList rewrittenOut,
                                @Nullable Object2LongMap<BlockState> exactTally) {
        return sweep(container, rules, rewrittenOut, exactTally, null);
    }

    public static Outcome sweep(PalettedContainer<BlockState> container, RuleSet rules,
                                @Nullable IntArrayList rewrittenOut,
                                @Nullable Object2LongMap<BlockState> exactTally,
                                SectionCounter.@Nullable PositionSink sink) {
        if (rules.isEmpty()) return Outcome.UNCHANGED;

        PalettedContainer.Data<BlockState> data = container.data;
        Palette<BlockState> palette = data.palette();

        // In a global palette the storage holds registry state ids directly, so the storage is
        // rewritten block by block instead of the palette.
        if (palette instanceof GlobalPalette<?>) {
            return rewriteStorage(container, data, rules, exactTally, sink);
        }

        int size = palette.getSize();
        List<BlockState> rewritten = null;

        // The palette is copied lazily at the first banned entry; banned
        // entries become air while keeping their index.
        for (int i = 0; i < size; i++) {
            BlockState state = palette.valueFor(i);
            boolean banned = rules.contains(state);

            // Example: for palette [stone, ore, dirt] with ore banned, i = 1 copies stone, then
            // appends air and dirt, giving [stone, air, dirt]; storage entries holding 1 now read
            // as air.
            if (banned && rewritten == null) {
                rewritten = new ArrayList<>(size);
                for (int j = 0; j < i; j++) {
                    rewritten.add(palette.valueFor(j));
                }
            }
            if (rewritten != null) {
                rewritten.add(banned ? AIR : state);
            }
            // Every banned entry is recorded, including the first; exactTally and sink are not
            // touched on this path, so counting these removals is left to the reader of
            // rewrittenOut.
            if (banned && rewrittenOut != null) {
                rewrittenOut.add(SectionCounter.pack(i, state));
            }
        }

        if (rewritten == null) {
            return Outcome.UNCHANGED;
        }

        // The new palette is built from the same configuration and strategy, and the old storage
        // is reused because every index still points at the same slot.
        Palette<BlockState> replacement =
                data.configuration().createPalette(container.strategy, rewritten);
        container.data = new PalettedContainer.Data<>(data.configuration(), data.storage(), replacement);
        return Outcome.PALETTE_SWAPPED;
    }

    private static Outcome rewriteStorage(PalettedContainer<BlockState> container,
                                          PalettedContainer.Data<BlockState> data,
                                          RuleSet rules,
                                          @Nullable Object2LongMap<BlockState> exactTally,
                                          SectionCounter.@Nullable PositionSink sink) {
        BitStorage storage = data.storage();
        Palette<BlockState> palette = data.palette();
        // Air's global id is the value written into storage for each removed block.
        int airId = container.strategy.globalMap().getId(AIR);
        int size = storage.getSize();

        BitStorage rewritten = null;
        for (int i = 0; i < size; i++) {
            int stateId = storage.get(i);
            if (rules.containsStateId(stateId)) {
                // Storage is copied on the first match only.
                if (rewritten == null) {
                    rewritten = storage.copy();
                }
                rewritten.set(i, airId);
                // The state is looked up only when something will consume it, so a plain sweep
                // does nothing beyond id checks.
                if (exactTally != null || sink != null) {
                    BlockState state = palette.valueFor(stateId);
                    if (exactTally != null) {
                        exactTally.mergeLong(state, 1L, Long::sum);
                    }
                    if (sink != null) {
                        sink.accept(state, i);
                    }
                }
            }
        }

        // No match means no storage copy was made and container.data stays as it was.
        if (rewritten == null) {
            return Outcome.UNCHANGED;
        }

        container.data = new PalettedContainer.Data<>(data.configuration(), rewritten, palette);
        return Outcome.STORAGE_REWRITTEN;
    }

    // ── Eligibility ─────────────────────────────────────────────────────────

    /** True when every palette entry is air; a global palette always counts as not all air. */
    public static boolean isAllAir(LevelChunkSection section) {
        PalettedContainer<BlockState> container = section.getStates();
        Palette<BlockState> palette = container.data.palette();

        // A global palette is treated as not all air without inspecting storage, so callers may
        // see false for a section whose blocks are all air.
        if (palette instanceof GlobalPalette<?>) {
            return false;
        }

        int size = palette.getSize();
        for (int i = 0; i < size; i++) {
            if (!palette.valueFor(i).isAir()) return false;
        }
        return true;
    }

    /**
     * A quick pre-check: false means no sweep is needed, while true only means a match is
     * possible, since a global palette answers true without looking at storage.
     */
    public static boolean mayContain(LevelChunkSection section, RuleSet rules) {
        if (rules.isEmpty() || section.hasOnlyAir()) return false;

        PalettedContainer.Data<BlockState> data = section.getStates().data;
        Palette<BlockState> palette = data.palette();

        if (palette instanceof GlobalPalette<?>) {
            return true;
        }

        int size = palette.getSize();
        for (int i = 0; i < size; i++) {
            if (rules.contains(palette.valueFor(i))) return true;
        }
        return false;
    }
}
