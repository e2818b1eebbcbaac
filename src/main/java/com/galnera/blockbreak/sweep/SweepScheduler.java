package com.galnera.blockbreak.sweep;

import com.galnera.blockbreak.fixup.HeightmapFixer;
import com.galnera.blockbreak.fixup.LightFixer;
import com.galnera.blockbreak.rule.RuleSet;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.longs.Long2ByteOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongArrays;
import it.unimi.dsi.fastutil.longs.LongLinkedOpenHashSet;
import it.unimi.dsi.fastutil.objects.Object2LongMap;
import it.unimi.dsi.fastutil.objects.Object2LongMaps;
import it.unimi.dsi.fastutil.objects.Object2LongOpenHashMap;

import java.util.ArrayDeque;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.BitStorage;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;

import org.jspecify.annotations.Nullable;

/**
 * Runs queued sweep passes for one world in tick-budgeted phases.
 * Idle-tick cost: one {@code isEmpty()} check per phase.
 */
public final class SweepScheduler {

    /** Per-tick time budgets for this world's phases. */
    public static final long PHASE_A_BUDGET_NANOS = 5_000_000L;
    /**
     * Each phase has its own budget. A tick with all three busy can spend about 12 ms here, plus
     * the overrun of whichever item is in progress when a deadline passes.
     */
    public static final long PHASE_B_BUDGET_NANOS = 2_000_000L;
    public static final long PHASE_C_BUDGET_NANOS = 5_000_000L;

    /** Cap on chunks repaired per tick regardless of phase C's nanosecond
     *  budget. Excess chunks stay in the queue and resume on the next tick. */
    public static final int MAX_FIXUP_CHUNKS_PER_TICK = 32;

    /** Number of ticks phase C retries a fixup whose chunk isn't loaded
     *  before dropping it. */
    public static final int MAX_FIXUP_ATTEMPTS = 20;

    private final ServerLevel level;
    private final ArrayDeque<Pass> passes = new ArrayDeque<>();
    // Palette-swapped sections whose removals still need counting in phase B.
    private final ArrayDeque<Tally> tallies = new ArrayDeque<>();
    /**
     * The linked hash set keeps FIFO order and one entry per chunk, so a chunk changed by several
     * passes is repaired once.
     */
    private final LongLinkedOpenHashSet fixups = new LongLinkedOpenHashSet();
    // Per-chunk retry counter for fixups whose chunk isn't loaded.
    private final Long2ByteOpenHashMap fixupAttempts = new Long2ByteOpenHashMap();
    /**
     * Reused for every section: cleared before each sweep and copied into a Tally when kept.
     */
    private final IntArrayList scratch = new IntArrayList();

    // Whether queued fixups must also drop block light; cleared once the
    // fixup queue drains.
    private boolean fixupsDropBlockLight;

    // stats: counters only grow; `last*` mirror the most recent tick.
    private long sectionsSwept;
    private long sectionsChanged;
    private long chunksRepaired;
    private long chunksEnqueued;
    private long chunksMissing;
    private long lastPhaseANanos;
    private long lastPhaseBNanos;
    private long lastPhaseCNanos;
    private long peakPhaseANanos;
    private long peakPhaseBNanos;
    private long peakPhaseCNanos;
    /** Ticks where any phase actually ran work — i.e. excludes idle ticks. */
    private long workingTicks;

    public SweepScheduler(ServerLevel level) {
        this.level = level;
    }

    public void enqueue(Block target, BlockPos origin, Consumer<Object2LongMap<BlockState>> onComplete) {
        enqueue(RuleSet.of(target), origin, onComplete, null);
    }

    public void enqueue(Block target, BlockPos origin,
                        Consumer<Object2LongMap<BlockState>> onComplete,
                        @Nullable PositionSink sink) {
        enqueue(RuleSet.of(target), origin, onComplete, sink);
    }

    public void enqueue(RuleSet rules, BlockPos origin, Consumer<Object2LongMap<BlockState>> onComplete) {
        enqueue(rules, origin, onComplete, null);
    }

    /**
     * Queue a pass matching {@code rules} over every chunk ready to send.
     * {@code origin} orders the chunk queue nearest first and the sections of
     * each chunk outward from its Y. Chunks no longer loaded when reached are
     * skipped.
     */
    public void enqueue(RuleSet rules, BlockPos origin,
                        Consumer<Object2LongMap<BlockState>> onComplete,
                        @Nullable PositionSink sink) {
        // With empty rules, or no ready chunks below, onComplete runs at once on the caller's
        // thread with an empty map. Otherwise it runs from a later tick().
        if (rules.isEmpty()) {
            onComplete.accept(Object2LongMaps.emptyMap());
            return;
        }

        LongArrayList positions = new LongArrayList();
        // The chunk list is fixed at enqueue time, so chunks that become ready afterwards are not
        // swept by this pass.
        level.getChunkSource().chunkMap.forEachReadyToSendChunk(chunk ->
                positions.add(chunk.getPos().pack()));

        if (positions.isEmpty()) {
            onComplete.accept(Object2LongMaps.emptyMap());
            return;
        }

        long[] chunks = positions.toLongArray();
        chunksEnqueued += chunks.length;
        long originChunk = ChunkPos.pack(origin);
        sortNearestFirst(chunks, ChunkPos.getX(originChunk), ChunkPos.getZ(originChunk));
        passes.add(new Pass(rules, chunks, origin.getY(), onComplete, sink));
    }

    public void requestFixup(ChunkPos pos, boolean dropBlockLight) {
        fixups.add(pos.pack());
        // The flag is sticky: once any request asks to drop block light, every repair does so
        // until the queue drains.
        fixupsDropBlockLight |= dropBlockLight;
    }

    /** Sorts packed chunk positions by distance to the origin chunk, nearest first. */
    private static void sortNearestFirst(long[] chunks, int originChunkX, int originChunkZ) {
        LongArrays.quickSort(chunks,
                (a, b) -> Long.compare(
                        distSq(a, originChunkX, originChunkZ),
                        distSq(b, originChunkX, originChunkZ)));
    }

    private static long distSq(long chunkPos, int originChunkX, int originChunkZ) {
        // Uses long because squared chunk coordinates can exceed the int range.
        long dx = ChunkPos.getX(chunkPos) - originChunkX;
        long dz = ChunkPos.getZ(chunkPos) - originChunkZ;
        // Squared Euclidean distance in chunks.
        return dx * dx + dz * dz;
    }

    /**
     * Phases run A, then B, then C, so tallies and fixups queued by phase A may be handled in the
     * same tick.
     */
    public void tick() {
        boolean worked = false;

        if (!passes.isEmpty()) {
            long start = System.nanoTime();
            runPhaseA(start + PHASE_A_BUDGET_NANOS);
            lastPhaseANanos = System.nanoTime() - start;
            if (lastPhaseANanos > peakPhaseANanos) peakPhaseANanos = lastPhaseANanos;
            worked = true;
        } else lastPhaseANanos = 0L;

        if (!tallies.isEmpty()) {
            long start = System.nanoTime();
            runPhaseB(start + PHASE_B_BUDGET_NANOS);
            lastPhaseBNanos = System.nanoTime() - start;
            if (lastPhaseBNanos > peakPhaseBNanos) peakPhaseBNanos = lastPhaseBNanos;
            worked = true;
        } else {
            lastPhaseBNanos = 0L;
        }

        if (!fixups.isEmpty()) {
            long start = System.nanoTime();
            runPhaseC(start + PHASE_C_BUDGET_NANOS);
            lastPhaseCNanos = System.nanoTime() - start;
            if (lastPhaseCNanos > peakPhaseCNanos) peakPhaseCNanos = lastPhaseCNanos;
            worked = true;
        } else lastPhaseCNanos = 0L;

        if (worked) workingTicks++;
    }

    public boolean isIdle() {
        return passes.isEmpty() && tallies.isEmpty() && fixups.isEmpty();
    }

    private void runPhaseA(long deadline) {
        Pass pass;
        while ((pass = passes.peek()) != null) {
            // The cursor lives in the Pass, so a pass stopped by the deadline resumes at its next
            // chunk on a later tick. Passes run one at a time in FIFO order.
            while (pass.cursor < pass.chunks.length) {
                // The deadline is checked before each chunk, so a chunk is never left half swept.
                if (System.nanoTime() >= deadline) {
                    return;
                }
                long packedPos = pass.chunks[pass.cursor++];
                LevelChunk chunk = level.getChunkSource().getChunkNow(
                        ChunkPos.getX(packedPos), ChunkPos.getZ(packedPos));
                if (chunk == null) {
                    chunksMissing++;
                    continue;
                }
                sweepChunk(chunk, packedPos, pass);
            }
            // The pass is removed only after all its chunks are done; onComplete still waits for
            // outstanding tallies.
            passes.poll();
            pass.phaseADone = true;
            maybeComplete(pass);
        }
    }

    private void sweepChunk(LevelChunk chunk, long packedPos, Pass pass) {
        LevelChunkSection[] sections = chunk.getSections();
        boolean anyChanged = false;
        int baseChunkX = chunk.getPos().getMinBlockX();
        int baseChunkZ = chunk.getPos().getMinBlockZ();

        // Walk outward from the section containing pass.originY, alternating
        // above and below. Once one side runs out of range the other side
        // supplies the remaining sections.
        int n = sections.length;
        int originIdx = chunk.getSectionIndex(pass.originY);
        // An origin Y outside the section range starts the walk from the nearest end section.
        originIdx = Mth.clamp(originIdx, 0, n - 1);
        int hi = originIdx;
        int lo = originIdx - 1;

        for (int visited = 0; visited < n; visited++) {
            int sectionIndex;
            // Ties go upward. For example, with originIdx 5 and n 24 the order is 5, 6, 4, 7, 3,
            // 8, 2, and so on. Once index 0 is used, the rest continue upward.
            if (hi < n && (lo < 0 || (hi - originIdx) <= (originIdx - lo))) {
                sectionIndex = hi++;
            } else {
                sectionIndex = lo--;
            }
            LevelChunkSection section = sections[sectionIndex];
            scratch.clear();
            int baseY = SectionPos.sectionToBlockCoord(chunk.getSectionYFromSectionIndex(sectionIndex));
            // The sink gets the origin before the sweep because storage rewrites report positions
            // during the sweep itself.
            if (pass.sink != null) pass.sink.at(baseChunkX, baseY, baseChunkZ);
            PaletteSweeper.Outcome outcome =
                    PaletteSweeper.sweep(section, pass.rules, scratch, pass.removed, pass.sink);
            sectionsSwept++;
            switch (outcome) {
                case UNCHANGED -> {
                    // storage untouched, nothing for fixers to repair
                    continue;
                }
                case PALETTE_SWAPPED -> {
                    // Only zero the counters when the section is entirely
                    // air; otherwise phase B subtracts the removals.
                    boolean cleared = PaletteSweeper.isAllAir(section);
                    // After the swap, banned entries read as air. If every entry is air, the
                    // section holds no blocks at all.
                    if (cleared) {
                        SectionCounter.markEmpty(section);
                    }
                    if (!scratch.isEmpty()) {
                        // pendingTallies holds off completion until phase B has counted this
                        // section.
                        pass.pendingTallies++;
                        // The storage captured now still holds the old palette indices that phase
                        // B matches against.
                        tallies.add(new Tally(
                                section, section.getStates().data.storage(), scratch.toIntArray(),
                                pass, baseChunkX, baseY, baseChunkZ, cleared));
                    }
                }
                case STORAGE_REWRITTEN -> {
                    // Storage was rewritten in place, so recount directly.
                    section.recalcBlockCounts();
                }
            }
            anyChanged = true;
            sectionsChanged++;
        }

        if (anyChanged) {
            chunk.markUnsaved();
            // One fixup per changed chunk; heightmaps and light are left to phase C.
            fixups.add(packedPos);
            fixupsDropBlockLight |= pass.rules.bansLightEmitters();
        }
    }

    private void runPhaseC(long deadline) {
        int repaired = 0;
        // Walk the queue once. For each chunk: if loadable, repair and remove
        // (also clear any pending attempt counter); otherwise increment its
        // attempt count and re-add. Chunks past MAX_FIXUP_ATTEMPTS get
        // dropped. The walk is bounded by the queue size at entry so we don't
        // re-encounter our own re-adds within a single tick.

        // Walk a snapshot count. We process up to that many entries per tick;
        // anything remaining stays in the queue for the next tick.
        int budget = fixups.size();
        for (int i = 0; i < budget && !fixups.isEmpty(); i++) {
            long packedPos = fixups.removeFirstLong();
            LevelChunk chunk = level.getChunkSource().getChunkNow(
                    ChunkPos.getX(packedPos), ChunkPos.getZ(packedPos));
            if (chunk == null) {
                // A missing key reads as 0, and the mask reads the byte as unsigned.
                // MAX_FIXUP_ATTEMPTS is 20, so it fits.
                int prev = fixupAttempts.get(packedPos) & 0xff;
                int next = prev + 1;
                if (next >= MAX_FIXUP_ATTEMPTS) {
                    fixupAttempts.remove(packedPos);
                    chunksMissing++;
                } else {
                    fixupAttempts.put(packedPos, (byte) next);
                    // The chunk is re-added at the tail, behind entries already queued.
                    fixups.add(packedPos);
                }
            } else {
                fixupAttempts.remove(packedPos);
                repair(chunk);
                chunksRepaired++;
                repaired++;
                if (repaired >= MAX_FIXUP_CHUNKS_PER_TICK) {
                    break;
                }
            }
            // The deadline is checked after each entry, so at least one entry is handled per tick.
            if (System.nanoTime() >= deadline) {
                break;
            }
        }

        // The flag resets only when the queue drains, so chunks still queued keep the block-light
        // setting they were queued under.
        if (fixups.isEmpty()) {
            fixupsDropBlockLight = false;
        }
    }

    private void repair(LevelChunk chunk) {
        HeightmapFixer.prime(chunk);
        chunk.initializeLightSources();
        LightFixer.relight(level, chunk, fixupsDropBlockLight);
        chunk.markUnsaved();
    }

    private void runPhaseB(long deadline) {
        Tally tally;
        // The deadline is checked after each tally, so at least one is applied per tick.
        while ((tally = tallies.poll()) != null) {
            applyTally(tally);
            tally.pass.pendingTallies--;
            // Checked after every tally so the callback fires on the tick the last one lands.
            maybeComplete(tally.pass);
            if (System.nanoTime() >= deadline) {
                return;
            }
        }
    }

    private void applyTally(Tally tally) {
        Object2LongMap<BlockState> counts = new Object2LongOpenHashMap<>();
        // Match Phase A: the sink is told the section's block origin before
        // the section's positions are walked.
        PositionSink sink = tally.pass.sink;
        if (sink != null) sink.at(tally.originX, tally.originY, tally.originZ);
        SectionCounter.tally(tally.storage, IntArrayList.wrap(tally.rewritten), counts, sink);
        for (Object2LongMap.Entry<BlockState> e : counts.object2LongEntrySet()) {
            // Counters were already zeroed in phase A when the section
            // ended up all air, by this pass or by a later one.
            if (!tally.countsSettled && !PaletteSweeper.isAllAir(tally.section)) {
                SectionCounter.applyRemoval(tally.section, e.getKey(), e.getLongValue());
            }
            // Always update the pass total.
            tally.pass.removed.mergeLong(e.getKey(), e.getLongValue(), Long::sum);
        }
    }

    private void maybeComplete(Pass pass) {
        // completed guards against a second callback. pass.removed is handed over as is, not
        // copied.
        if (pass.phaseADone && pass.pendingTallies == 0 && !pass.completed) {
            pass.completed = true;
            pass.onComplete.accept(pass.removed);
        }
    }

    public long sectionsSwept()  { return sectionsSwept; }
    public long sectionsChanged() { return sectionsChanged; }
    public long lastPhaseANanos() { return lastPhaseANanos; }
    public long lastPhaseBNanos() { return lastPhaseBNanos; }
    public long lastPhaseCNanos() { return lastPhaseCNanos; }
    public long chunksRepaired()  { return chunksRepaired; }
    public long chunksEnqueued()  { return chunksEnqueued; }
    public long chunksMissing()   { return chunksMissing; }
    public long peakPhaseANanos() { return peakPhaseANanos; }
    public long peakPhaseBNanos() { return peakPhaseBNanos; }
    public long peakPhaseCNanos() { return peakPhaseCNanos; }
    public long workingTicks()    { return workingTicks; }

    /** Mutable per-pass state; not shared across passes. */
    private static final class Pass {
        final RuleSet rules;
        final long[] chunks;
        final int originY;
        final Consumer<Object2LongMap<BlockState>> onComplete;
        final @Nullable PositionSink sink;
        final Object2LongOpenHashMap<BlockState> removed = new Object2LongOpenHashMap<>();
        int cursor;
        int pendingTallies;
        boolean phaseADone;
        boolean completed;

        Pass(RuleSet rules, long[] chunks, int originY,
             Consumer<Object2LongMap<BlockState>> onComplete,
             @Nullable PositionSink sink) {
            this.rules = rules;
            this.chunks = chunks;
            this.originY = originY;
            this.onComplete = onComplete;
            this.sink = sink;
        }
    }

    /**
     * countsSettled is true when phase A already zeroed the section's counters because it ended up
     * all air.
     */
    private record Tally(
            LevelChunkSection section,
            BitStorage storage,
            int[] rewritten,
            Pass pass,
            int originX,
            int originY,
            int originZ,
            boolean countsSettled
    ) {}

    /**
     * Refinement of {@link SectionCounter.PositionSink} that is given each
     * section's block origin via {@code at} before that section's positions
     * are reported through {@link #accept}.
     */
    public interface PositionSink extends SectionCounter.PositionSink {
        void at(int originX, int originY, int originZ);
    }

}
