package com.galnera.blockbreak.drop;

import com.galnera.blockbreak.BlockBreak;

import it.unimi.dsi.fastutil.objects.Object2LongMap;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.ArrayDeque;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.chunk.LevelChunk;

import org.jetbrains.annotations.Nullable;

/**
 * Incrementally spawns radius-dropped {@link ItemEntity}s inside a per-tick budget: at most
 * {@link #MAX_SPAWNS_PER_TICK} entities are inserted per call to {@link #tick()}, bounded by
 * {@link #BUDGET_NANOS} and by {@link #MAX_LIVE_ENTITIES} live entities.
 * <p>
 * Two placement modes. <b>Broadcast</b> jobs ({@link #enqueue(BlockPos, int, Object2LongMap, Map)})
 * scatter every stack over the whole radius disc on a golden-angle sunflower whose ring radius is
 * {@code radius * sqrt(index / stacks)}. <b>Anchored</b> jobs ({@link #enqueue(BlockPos, int, List)})
 * spread each stack around one of the packed block positions supplied with its batch.
 * <p>
 * Items that would land in an unloaded chunk, or whose entity the level rejects, are counted as
 * forfeited.
 */
public final class RadiusDropSpawner {

    /** Maximum item entities inserted per server tick. */
    public static final int MAX_SPAWNS_PER_TICK = 32;

    /** Wall-clock ceiling for one {@link #tick()} of jobs. */
    public static final long BUDGET_NANOS = 500_000L;

    /** Ceiling on concurrently-alive entities from this spawner. */
    public static final int MAX_LIVE_ENTITIES = 512;

    /** Golden angle in radians — the sunflower rotation that packs rings evenly. */
    private static final double GOLDEN_ANGLE = Math.PI * (3.0 - Math.sqrt(5.0));

    /** How many blocks up the column we probe for a non-colliding position. */
    private static final int HEADROOM_SEARCH = 4;

    private final ServerLevel level;
    private final ArrayDeque<Job> jobs = new ArrayDeque<>();
    private final BlockPos.MutableBlockPos probe = new BlockPos.MutableBlockPos();
    private final ObjectArrayList<ItemEntity> live = new ObjectArrayList<>();

    private long entitiesSpawned;
    private long itemsSpawned;
    private long itemsForfeited;
    private long pendingStacks;
    private long lastNanos;
    private long peakNanos;

    public RadiusDropSpawner(ServerLevel level) {
        this.level = level;
    }

    /**
     * One payout headed for {@link #enqueue(BlockPos, int, List)}: an item prototype, its total unit
     * count, and the {@link net.minecraft.core.BlockPos#asLong} positions its items drop around.
     * Entries with a null prototype, a non-positive total or no anchors are skipped.
     */
    public record AnchoredBatch(ItemStack prototype, long total, long[] anchors) {}

    /**
     * Queues a broadcast job: {@code granted[item]} items of each type scattered over the
     * {@code radius} disc around {@code origin}. {@code prototypes} carries one representative
     * stack per item (count irrelevant — jobs copy it per spawn). Items without a prototype and
     * non-positive totals are skipped.
     */
    public void enqueue(BlockPos origin, int radius, Object2LongMap<Item> granted,
                        Map<Item, ItemStack> prototypes) {
        ObjectArrayList<Batch> batches = new ObjectArrayList<>();
        long stacks = 0;
        for (Object2LongMap.Entry<Item> entry : granted.object2LongEntrySet()) {
            ItemStack prototype = prototypes.get(entry.getKey());
            long total = entry.getLongValue();
            if (prototype == null || total <= 0) continue;
            long full = stacksFor(prototype, total);
            batches.add(new Batch(prototype, total, full, null));
            stacks += full;
        }
        enqueue(batches, origin, radius, stacks);
    }

    /**
     * Queues an anchored job: each batch's stacks are placed around its {@code anchors}, spreading
     * out in rings up to {@code radius} when there are more stacks than anchors.
     */
    public void enqueue(BlockPos origin, int radius, List<AnchoredBatch> payouts) {
        ObjectArrayList<Batch> batches = new ObjectArrayList<>();
        long stacks = 0;
        for (AnchoredBatch payout : payouts) {
            ItemStack prototype = payout.prototype();
            long[] anchors = payout.anchors();
            long total = payout.total();
            if (prototype == null || total <= 0 || anchors == null || anchors.length == 0) continue;
            long full = stacksFor(prototype, total);
            batches.add(new Batch(prototype, total, full, anchors));
            stacks += full;
        }
        enqueue(batches, origin, radius, stacks);
    }

    /** Whole stacks needed for {@code total} items of one prototype. */
    private static long stacksFor(ItemStack prototype, long total) {
        // Floors the stack size at 1 so the division below never divides by zero.
        int stackSize = Math.max(1, prototype.getMaxStackSize());
        // Ceiling division, e.g. 130 items at 64 per stack gives (130 + 63) / 64 = 3 stacks.
        return (total + stackSize - 1) / stackSize;
    }

    private void enqueue(ObjectArrayList<Batch> batches, BlockPos origin, int radius, long stacks) {
        if (batches.isEmpty()) return;
        // The sunflower cursor is an int, so the point count is clamped to the int range.
        int spiralPoints = (int) Math.clamp(stacks, 1L, Integer.MAX_VALUE);
        // The pending counter takes the full stack count, even when the spiral point count was
        // clamped.
        pendingStacks += stacks;
        // The origin is copied as immutable so a caller's mutable position cannot move a queued
        // job. A negative radius becomes 0, so every item lands on its centre or anchor.
        jobs.add(new Job(origin.immutable(), Math.max(0, radius), batches, spiralPoints));
    }

    /**
     * Spawns up to {@link #MAX_SPAWNS_PER_TICK} entities spread round-robin across the pending
     * jobs, bounded by {@link #BUDGET_NANOS} and the free room under {@link #MAX_LIVE_ENTITIES}.
     */
    public void tick() {
        // With nothing alive there is nothing to prune, so the tick returns before any timing
        // work.
        if (jobs.isEmpty() && live.isEmpty()) {
            // Nothing queued or alive: report no time spent.
            lastNanos = 0;
            return;
        }
        long start = System.nanoTime();
        long deadline = start + BUDGET_NANOS;
        // Prune before sizing the budget so the room under the live cap counts only entities still
        // in the world.
        prune();
        if (jobs.isEmpty()) {
            lastNanos = System.nanoTime() - start;
            peakNanos = Math.max(peakNanos, lastNanos);
            return;
        }
        // Never negative: each attempt adds at most one live entity and attempts stay below this
        // budget, so live never passes MAX_LIVE_ENTITIES. At 0 nothing spawns this tick and the
        // jobs stay queued.
        int budget = Math.min(MAX_SPAWNS_PER_TICK, MAX_LIVE_ENTITIES - live.size());

        int attempts = 0;
        // Exhausted jobs are discarded without counting as attempts. Each active job gets one
        // spawn and goes to the tail, so concurrent jobs advance in turn.
        while (attempts < budget) {
            Job job = jobs.poll();
            if (job == null) break;
            if (job.exhausted()) {
                // Finished job: report anything it forfeited and drop it from the queue.
                if (job.forfeited > 0) {
                    BlockBreak.LOGGER.warn(
                            "[BlockBreak] {} radius-dropped item(s) were forfeited in {}: the chunks around {} are not loaded",
                            job.forfeited, level.dimension().identifier(), job.origin.toShortString());
                }
                continue;
            }
            spawnOne(job);
            attempts++;
            jobs.addLast(job);
            // The deadline is checked only after a spawn, so a tick that gets this far always
            // spawns at least once.
            if (System.nanoTime() >= deadline) break;
        }

        lastNanos = System.nanoTime() - start;
        peakNanos = Math.max(peakNanos, lastNanos);
    }

    private void spawnOne(Job job) {
        Batch batch = job.batches.get(job.batchIndex);
        // Every stack is full except the batch's last one, which carries the remainder, e.g. 130
        // at 64 gives 64, 64, 2.
        int size = (int) Math.min(batch.remaining, batch.prototype.getMaxStackSize());
        batch.remaining -= size;
        long ordinal = batch.spawned++;
        // Batches drain one after another; the job moves to the next batch once this one is empty.
        if (batch.remaining <= 0) job.batchIndex++;
        // Decremented per stack whether it spawns or is forfeited, so it reaches 0 as jobs finish.
        pendingStacks--;

        double x;
        double z;
        int preferredY;
        if (batch.anchors == null) {
            // Golden-angle sunflower over the whole disc: ring fraction sqrt(i/n) gives every
            // concentric band equal area, and the per-point rotation avoids clustering on spokes.
            int index = job.cursor++;
            // The half offset keeps point 0 off the exact centre; with 4 stacks, index 0 gives t =
            // 0.125, distance ≈ 0.35 × radius. The min caps t at 1 once the cursor passes a
            // clamped point count.
            double t = (index + 0.5) / job.stacks;
            double distance = job.radius * Math.sqrt(Math.min(1.0, t));
            double angle = index * GOLDEN_ANGLE;
            x = job.origin.getX() + 0.5 + distance * Math.cos(angle);
            z = job.origin.getZ() + 0.5 + distance * Math.sin(angle);
            preferredY = job.origin.getY();
        } else {
            // Anchored: with at least as many stacks as anchors, stacks cycle round-robin over the
            // anchors and each further ring moves outward; with fewer stacks, they are spread
            // evenly across the anchor list and land on the anchors themselves.
            int anchorCount = batch.anchors.length;
            // E.g. 7 stacks over 3 anchors gives slots 0,1,2,0,1,2,0. 2 stacks over 4 anchors
            // gives ordinal × 4 / 2 = slots 0 and 2.
            int slot = anchorCount <= batch.stacks
                    ? (int) (ordinal % anchorCount)
                    : (int) (ordinal * anchorCount / batch.stacks);
            long anchor = batch.anchors[slot];
            // Ceiling of stacks per anchor. 7 stacks over 3 anchors gives 3 rings, so ordinal 6
            // sits in ring 2 at radius × sqrt(2/3). Ring 0 lands on the anchor itself.
            long rings = (batch.stacks + anchorCount - 1) / anchorCount;
            double distance = rings <= 1 ? 0.0
                    : job.radius * Math.sqrt((double) (ordinal / anchorCount) / rings);
            double angle = ordinal * GOLDEN_ANGLE;
            x = BlockPos.getX(anchor) + 0.5 + distance * Math.cos(angle);
            z = BlockPos.getZ(anchor) + 0.5 + distance * Math.sin(angle);
            preferredY = BlockPos.getY(anchor);
        }

        int blockX = Mth.floor(x);
        int blockZ = Mth.floor(z);
        // Only spawn into chunks that are already loaded; otherwise the items are forfeited.
        LevelChunk chunk = level.getChunkSource().getChunkNow(
                SectionPos.blockToSectionCoord(blockX), SectionPos.blockToSectionCoord(blockZ));
        // getChunkNow only looks up a chunk that is already loaded and never loads or generates
        // one.
        if (chunk == null) {
            job.forfeited += size;
            itemsForfeited += size;
            return;
        }

        int y = findHeadroom(chunk, blockX, blockZ, preferredY);
        // Vertically center the item entity in the chosen block.
        ItemEntity entity = new ItemEntity(level, x, y + 0.5 - EntityTypes.ITEM.getHeight() / 2.0,
                z, batch.prototype.copyWithCount(size), 0.0, 0.0, 0.0);
        // Gives the item the standard pickup delay rather than letting it be collected on the tick
        // it appears.
        entity.setDefaultPickUpDelay();
        if (level.addFreshEntity(entity)) {
            entitiesSpawned++;
            itemsSpawned += size;
            // Tracked only to enforce the live cap; removed entities are dropped in prune().
            live.add(entity);
        } else {
            // The level rejected the entity: count its items as forfeited.
            job.forfeited += size;
            itemsForfeited += size;
        }
    }

    /**
     * First block at or above {@code preferredY} that does not block motion, searching up to
     * {@link #HEADROOM_SEARCH} blocks; otherwise the height the search stopped at.
     */
    private int findHeadroom(LevelChunk chunk, int x, int z, int preferredY) {
        int minY = level.getMinY();
        int maxY = level.getMaxY();
        int y = Math.clamp(preferredY, minY, maxY);
        // If all HEADROOM_SEARCH blocks block motion, the search ends HEADROOM_SEARCH above the
        // start, e.g. preferredY + 4, unless maxY stops it first.
        for (int i = 0; i < HEADROOM_SEARCH && y < maxY; i++, y++) {
            if (!chunk.getBlockState(probe.set(x, y, z)).blocksMotion()) break;
        }
        return Math.clamp(y, minY, maxY);
    }

    /** Drops references to removed entities, so {@link #live} reflects the entities still alive. */
    private void prune() {
        // In-place compaction keeps survivors in their original order. The vacated tail slots are
        // nulled so removed entities are not held.
        int size = live.size();
        int kept = 0;
        for (int i = 0; i < size; i++) {
            ItemEntity entity = live.get(i);
            if (!entity.isRemoved()) live.set(kept++, entity);
        }
        for (int i = kept; i < size; i++) live.set(i, null);
        live.size(kept);
    }

    /** True once nothing is queued. */
    public boolean isIdle() {
        // Entities already spawned and still alive do not count; only queued jobs do.
        return jobs.isEmpty();
    }

    public int liveEntities() {
        return live.size();
    }

    /** Stacks (entities) still queued across all jobs. */
    public long pendingStacks() {
        return pendingStacks;
    }

    public long entitiesSpawned() {
        return entitiesSpawned;
    }

    public long itemsSpawned() {
        return itemsSpawned;
    }

    public long itemsForfeited() {
        return itemsForfeited;
    }

    public long lastNanos() {
        return lastNanos;
    }

    public long peakNanos() {
        return peakNanos;
    }

    /**
     * One item type within a job. remaining counts item units and spawned counts stacks; spawned
     * is the ordinal that anchored placement uses.
     */
    private static final class Batch {
        private final ItemStack prototype;
        /** Packed block positions to drop around; null = scatter over the whole disc. */
        @Nullable
        private final long[] anchors;
        /** Entities this batch needs, fixed at enqueue. */
        private final long stacks;
        private long remaining;
        private long spawned;

        private Batch(ItemStack prototype, long remaining, long stacks, @Nullable long[] anchors) {
            this.prototype = prototype;
            this.remaining = remaining;
            this.stacks = stacks;
            this.anchors = anchors;
        }
    }

    /**
     * A queued drop, worked one stack per turn. cursor continues across broadcast batches so
     * different item types take distinct sunflower points.
     */
    private static final class Job {
        private final BlockPos origin;
        private final int radius;
        private final ObjectArrayList<Batch> batches;
        /** Broadcast sunflower size = summed batch stacks. */
        private final int stacks;
        private int batchIndex;
        /** Sunflower index shared by all broadcast batches of the job. */
        private int cursor;
        private long forfeited;

        private Job(BlockPos origin, int radius, ObjectArrayList<Batch> batches, int stacks) {
            this.origin = origin;
            this.radius = radius;
            this.batches = batches;
            this.stacks = stacks;
        }

        private boolean exhausted() {
            return batchIndex >= batches.size();
        }
    }
}
