package com.galnera.blockbreak.client;

import com.galnera.blockbreak.rule.RuleSet;
import com.galnera.blockbreak.sweep.PaletteSweeper;
import com.galnera.blockbreak.sweep.SectionCounter;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongArrays;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayDeque;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.status.ChunkStatus;

/**
 * The client's sweep worker: drains a FIFO of {@link Pass}es, sweeping the loaded chunks
 * with {@link PaletteSweeper} under a wall-clock budget and a chunk cap per tick.
 *
 * <p>Each pass works off a <em>snapshot</em> of the blocks that were new when it was
 * enqueued. Chunks are swept nearest-first; the near field around the player is exempt
 * from the per-tick chunk cap. A chunk column is marked dirty only once the 3×3 around it
 * is swept.
 */
public final class ClientSweepScheduler {

    /** Wall-clock ceiling spent sweeping in a single client tick. */
    public static final long BUDGET_NANOS = 2_000_000L;
    /**
     * Counts only chunks outside the near field; the time budget still applies to every chunk.
     */
    public static final int MAX_CHUNKS_PER_TICK = 8;

    /** Radius, in chunks, of the near field that is exempt from the per-tick chunk cap. */
    public static final int NEAR_FIELD_CHUNKS = 3;

    private static final ClientSweepScheduler INSTANCE = new ClientSweepScheduler();

    /** The worker's active rules; merged into by every sync and push. */
    private final RuleSet rules = new RuleSet();
    /**
     * Only the head pass advances; later passes wait until it has reached its last chunk.
     */
    private final ArrayDeque<Pass> passes = new ArrayDeque<>();

    /** Diagnostics: sections actually swapped, enqueued chunks, and chunks not loaded on arrival. */
    private long sectionsChanged;
    private long chunksEnqueued;
    private long chunksMissing;

    /** Cost of the most recent {@link #tick}, including the neighbour-dirty release phase. */
    private long lastTickNanos;

    private ClientSweepScheduler() {
    }

    public static ClientSweepScheduler get() {
        return INSTANCE;
    }

    public RuleSet rules() {
        return rules;
    }

    /**
     * Merges the given blocks into the rule set and sweeps only those that were not
     * tracked yet.
     */
    public void applyAll(List<Block> blocks) {
        // Only blocks not tracked yet come back; if all are known, no pass is queued.
        List<Block> fresh = rules.addNew(blocks);
        if (!fresh.isEmpty()) {
            // The pass gets its own rule set of just the fresh blocks, so blocks swept earlier are
            // not swept again.
            enqueue(RuleSet.of(fresh));
        }
    }

    /**
     * Adds a single block and, if it was not tracked yet, sweeps the loaded chunks for it.
     */
    public void apply(Block block) {
        if (rules.add(block)) {
            enqueue(RuleSet.of(block));
        }
    }

    /** On disconnect: clears the rules, pending passes and counters. */
    public void reset() {
        rules.clear();
        passes.clear();
        sectionsChanged = 0;
        chunksEnqueued = 0;
        chunksMissing = 0;
    }

    private void enqueue(RuleSet snapshot) {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        // The blocks are already in the rule set, so a later call with the same blocks will not
        // queue a sweep.
        if (level == null) return;

        // Collect every chunk currently held by the client chunk cache.
        AtomicReferenceArray<LevelChunk> storage = level.getChunkSource().storage.chunks;
        LongArrayList positions = new LongArrayList();
        for (int i = 0; i < storage.length(); i++) {
            LevelChunk chunk = storage.get(i);
            // Empty cache slots hold null.
            if (chunk != null) positions.add(chunk.getPos().pack());
        }
        if (positions.isEmpty()) return;

        long[] chunks = positions.toLongArray();
        chunksEnqueued += chunks.length;

        // With no player the origin is chunk 0,0.
        int originX = mc.player == null ? 0 : mc.player.chunkPosition().x();
        int originZ = mc.player == null ? 0 : mc.player.chunkPosition().z();
        LongArrays.quickSort(chunks, (a, b) -> Long.compare(distSq(a, originX, originZ), distSq(b, originX, originZ)));

        // A circular radius: with radius 3, nearSq is 9, so (3,0) and (2,2) are near and (3,1) at
        // 10 is not.
        long nearSq = NEAR_FIELD_CHUNKS * NEAR_FIELD_CHUNKS;
        int burst = 0;
        while (burst < chunks.length && distSq(chunks[burst], originX, originZ) <= nearSq) burst++;

        passes.add(new Pass(snapshot, chunks, burst));
    }

    private static long distSq(long packed, int originX, int originZ) {
        // Computed as long so squaring cannot overflow int.
        long dx = ChunkPos.getX(packed) - originX;
        long dz = ChunkPos.getZ(packed) - originZ;
        return dx * dx + dz * dz;
    }

    public void tick() {
        if (passes.isEmpty()) {
            lastTickNanos = 0;
            return;
        }

        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) {
            passes.clear();
            return;
        }

        long start = System.nanoTime();
        long deadline = start + BUDGET_NANOS;
        int chunksThisTick = 0;

        Pass pass;
        // peek rather than poll: a pass cut off by the cap or deadline stays at the head and
        // resumes from its cursor next tick.
        while ((pass = passes.peek()) != null) {
            while (pass.cursor < pass.chunks.length) {
                boolean nearField = pass.cursor < pass.burst;
                // The cursor advances before sweeping, so the same pass never sweeps a chunk
                // twice.
                long packed = pass.chunks[pass.cursor++];
                // Removed from pending before sweeping, so releaseReady already counts this chunk
                // as swept.
                pass.pending.remove(packed);

                sweepChunk(level, packed, pass);

                // Near-field chunks do not count towards the per-tick chunk cap; the
                // deadline applies to every chunk.
                if (!nearField && ++chunksThisTick >= MAX_CHUNKS_PER_TICK) {
                    lastTickNanos = System.nanoTime() - start;
                    return;
                }
                // Checked only after a chunk is swept, so each tick sweeps at least one chunk and
                // one chunk can overrun the budget.
                if (System.nanoTime() >= deadline) {
                    lastTickNanos = System.nanoTime() - start;
                    return;
                }
            }
            // The budget and chunk count carry over, so the next pass may start in the same tick.
            passes.poll();
        }
        lastTickNanos = System.nanoTime() - start;
    }

    private void sweepChunk(ClientLevel level, long packed, Pass pass) {
        int chunkX = ChunkPos.getX(packed);
        int chunkZ = ChunkPos.getZ(packed);

        // false asks for no loading; a chunk unloaded since enqueue comes back null.
        LevelChunk chunk = level.getChunkSource().getChunk(chunkX, chunkZ, ChunkStatus.FULL, false);
        if (chunk == null) {
            chunksMissing++;
            // No terrain => nothing to show; release its readiness so it can't hold up a neighbour.
            releaseReady(level, pass, chunkX, chunkZ);
            return;
        }

        LevelChunkSection[] sections = chunk.getSections();
        int minDirtyY = Integer.MAX_VALUE;
        int maxDirtyY = Integer.MIN_VALUE;

        for (int i = 0; i < sections.length; i++) {
            LevelChunkSection section = sections[i];
            if (section == null) continue; // void section: nothing to sweep
            if (PaletteSweeper.sweep(section, pass.rules) != PaletteSweeper.Outcome.UNCHANGED) {
                sectionsChanged++;
                int sectionY = level.getSectionYFromSectionIndex(i);
                minDirtyY = Math.min(minDirtyY, sectionY);
                maxDirtyY = Math.max(maxDirtyY, sectionY);

                // A section that became all air is marked empty, and the light engine and
                // chunk source are told about the change in emptiness.
                if (PaletteSweeper.isAllAir(section)) {
                    SectionCounter.markEmpty(section);
                    level.getLightEngine().updateSectionStatus(SectionPos.of(chunkX, sectionY, chunkZ), true);
                    level.getChunkSource().onSectionEmptinessChanged(chunkX, sectionY, chunkZ, true);
                }
            }
        }

        if (minDirtyY <= maxDirtyY) {
            // Stored before releaseReady so this column's span counts towards its own
            // neighbourhood.
            pass.spans.put(packed, new int[]{minDirtyY, maxDirtyY});
            // Re-scan the chunk's light sources after the swap.
            chunk.initializeLightSources();
        }

        releaseReady(level, pass, chunkX, chunkZ);
    }

    /**
     * Marks a chunk column dirty once its whole 3×3 neighbourhood is swept, covering the
     * swapped Y range of the neighbourhood plus one section above and below.
     */
    private void releaseReady(ClientLevel level, Pass pass, int chunkX, int chunkZ) {
        // Sweeping this chunk can complete the 3×3 of any of the nine columns around it, so each
        // is checked.
        for (int ox = -1; ox <= 1; ox++) {
            for (int oz = -1; oz <= 1; oz++) {
                int x = chunkX + ox;
                int z = chunkZ + oz;
                long packed = ChunkPos.pack(x, z);
                // Columns outside this pass's chunk list are never pending, so they count as
                // swept.
                if (pass.marked.contains(packed) || !isNeighbourhoodSwept(pass, x, z)) continue;
                pass.marked.add(packed);

                int minDirtyY = Integer.MAX_VALUE;
                int maxDirtyY = Integer.MIN_VALUE;
                for (int dx = -1; dx <= 1; dx++) {
                    for (int dz = -1; dz <= 1; dz++) {
                        int[] span = pass.spans.get(ChunkPos.pack(x + dx, z + dz));
                        if (span == null) continue; // no swap there => no dirty sections
                        minDirtyY = Math.min(minDirtyY, span[0]);
                        maxDirtyY = Math.max(maxDirtyY, span[1]);
                    }
                }
                if (minDirtyY <= maxDirtyY) {
                    // One section of margin on each side: spans of 2..4 across the 3×3 mark
                    // sections 1..5 dirty.
                    level.setSectionRangeDirty(x, minDirtyY - 1, z, x, maxDirtyY + 1, z);
                }
            }
        }
    }

    private static boolean isNeighbourhoodSwept(Pass pass, int chunkX, int chunkZ) {
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                if (pass.pending.contains(ChunkPos.pack(chunkX + dx, chunkZ + dz))) return false;
            }
        }
        return true;
    }

    /** A sweep in progress: the snapshot it applies plus its own readiness bookkeeping. */
    private static final class Pass {
        /** Frozen at enqueue: the blocks this pass sweeps. */
        private final RuleSet rules;
        /**
         * Sorted nearest-first from the player's chunk at enqueue time.
         */
        private final long[] chunks;
        /** The first {@code burst} entries are the near field, exempt from the per-tick chunk cap. */
        private final int burst;
        /** Chunks not yet swept; removed as the cursor reaches them. */
        private final LongOpenHashSet pending;
        /** Y extent of the sections this pass actually swapped, keyed by packed chunk column. */
        private final Long2ObjectOpenHashMap<int[]> spans = new Long2ObjectOpenHashMap<>();
        /** Columns already marked dirty, so the same column is never released twice. */
        private final LongOpenHashSet marked = new LongOpenHashSet();
        private int cursor;

        private Pass(RuleSet rules, long[] chunks, int burst) {
            this.rules = rules;
            this.chunks = chunks;
            this.burst = burst;
            // Starts as every chunk of the pass.
            this.pending = new LongOpenHashSet(chunks);
        }
    }

    public long sectionsChanged() {
        return sectionsChanged;
    }

    public long chunksEnqueued() {
        return chunksEnqueued;
    }

    public long chunksMissing() {
        return chunksMissing;
    }

    public long lastTickNanos() {
        return lastTickNanos;
    }

    public boolean isIdle() {
        return passes.isEmpty();
    }
}
