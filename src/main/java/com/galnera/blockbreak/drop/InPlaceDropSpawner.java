package com.galnera.blockbreak.drop;

import com.galnera.blockbreak.BlockBreak;

import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import it.unimi.dsi.fastutil.objects.Reference2ObjectMap;

import java.util.ArrayDeque;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.gamerules.GameRules;

import org.jetbrains.annotations.Nullable;

/**
 * Puts a break back in the world by rolling each block's real loot table at the
 * position it was removed from.
 * <p>
 * Work is spread over ticks, bounded per tick by a spawn count and a wall-clock
 * budget, and by how many of this mode's item entities are alive at once.
 * A position whose chunk is no longer loaded when it comes round is forfeited
 * rather than loaded.
 */
public final class InPlaceDropSpawner {

	/** Drops rolled per tick, across every queued job. */
	public static final int MAX_SPAWNS_PER_TICK = 512;

	/** Wall-clock budget per tick. */
	public static final long BUDGET_NANOS = 2_000_000;

	/** Live entities this mode aims to hold at once; queued jobs share it. */
	public static final int MAX_LIVE_ENTITIES = 8_192;

	/** No spawns happen while this many of this mode's entities are alive. */
	public static final int HARD_CEILING = 16_384;

	private final ServerLevel level;
	private final ArrayDeque<Job> jobs = new ArrayDeque<>();
	private final BlockPos.MutableBlockPos probe = new BlockPos.MutableBlockPos();

	/**
	 * Entities this mode has spawned that have not yet been seen removed, with
	 * the job that spawned each at the same index.
	 */
	private final ObjectArrayList<ItemEntity> live = new ObjectArrayList<>();
	private final ObjectArrayList<Job> liveOwners = new ObjectArrayList<>();

	private long entitiesSpawned;
	private long itemsSpawned;
	/** Positions whose chunk was unloaded, or drops the level declined to add. */
	private long positionsForfeited;
	/** Positions not yet rolled, across every job. */
	private long pendingPositions;
	private long lastNanos;
	private long peakNanos;

	public InPlaceDropSpawner(ServerLevel level) {
		this.level = level;
	}

	/**
	 * Queue a collector's positions to have their drops rolled in place. The
	 * breaker is held by {@link UUID} and looked up each time a drop is rolled.
	 */
	public void enqueue(@Nullable UUID breaker, ItemStack tool, PlacedDropCollector collector) {
		final ObjectArrayList<Batch> batches = new ObjectArrayList<>();
		long positions = 0;
		for (Reference2ObjectMap.Entry<BlockState, LongArrayList> e : collector.positions().reference2ObjectEntrySet()) {
			final LongArrayList column = e.getValue();
			if (column.isEmpty()) continue;
			batches.add(new Batch(e.getKey(), column.toLongArray()));
			positions += column.size();
		}
		if (batches.isEmpty()) return;
		// Counts every position up front. Each position is later decremented exactly once, whether
		// it is rolled, forfeited or skipped because drops are off.
		pendingPositions += positions;
		jobs.add(new Job(breaker, tool, batches));
	}

	public void tick() {
		if (jobs.isEmpty() && live.isEmpty()) {
			lastNanos = 0;
			return;
		}

		final long start = System.nanoTime();
		final long deadline = start + BUDGET_NANOS;
		// Pruned first so that each job's live count reflects removals before shares are judged.
		prune();
		if (jobs.isEmpty()) {
			lastNanos = System.nanoTime() - start;
			peakNanos = Math.max(peakNanos, lastNanos);
			return;
		}

		final boolean drops = level.getGameRules().get(GameRules.BLOCK_DROPS);
		int budget = MAX_SPAWNS_PER_TICK;
		int attempts = 0;
		// Includes exhausted jobs until they are polled and dropped below.
		int queued = jobs.size();
		// Each queued job's share of the live-entity allowance, never below one.
		final int share = Math.max(1, MAX_LIVE_ENTITIES / Math.max(1, queued));
		int passedOver = 0;

		// Passed-over jobs do not use up attempts. One spawn may add several entities, so live can
		// end a little above HARD_CEILING.
		while (attempts < budget && live.size() < HARD_CEILING) {
			final Job job = jobs.poll();
			if (job == null) break;

			if (job.exhausted()) {
				// An exhausted job is not requeued, so this warning is logged once per job.
				if (job.forfeited > 0) {
					BlockBreak.LOGGER.warn("[BlockBreak] {} in-place drop position(s) were forfeited in {}: those chunks are no longer loaded",
							job.forfeited, level.dimension().identifier());
				}
				queued--;
				continue;
			}

			// Ends the tick only once every queued job in a row has been passed over.
			if (job.live >= share) {
				// Over its share: requeue it, and end the tick once every queued
				// job in a row has been passed over.
				jobs.addLast(job);
				if (++passedOver < queued) continue;
				break;
			}
			passedOver = 0;
			spawnOne(job, drops);
			attempts++;
			jobs.addLast(job);
			// Deadline last, so a tick always performs at least one spawn.
			if (System.nanoTime() >= deadline) break;
		}

		lastNanos = System.nanoTime() - start;
		peakNanos = Math.max(peakNanos, lastNanos);
	}

	private void spawnOne(Job job, boolean drops) {
		// Safe because enqueue never stores an empty batch and exhausted jobs are filtered out
		// before this call.
		final Batch batch = job.batches.get(job.batchIndex);
		final long packed = batch.positions[job.cursor++];
		if (job.cursor >= batch.positions.length) {
			job.batchIndex++;
			job.cursor = 0;
		}
		pendingPositions--;
		// With the block-drops rule off, positions are used up without rolling and are not counted
		// as forfeited.
		if (!drops) return;

		final int x = BlockPos.getX(packed);
		final int y = BlockPos.getY(packed);
		final int z = BlockPos.getZ(packed);

		// Refuse rather than load: an unloaded chunk forfeits the position.
		final LevelChunk chunk = level.getChunkSource().getChunkNow(SectionPos.blockToSectionCoord(x), SectionPos.blockToSectionCoord(z));
		if (chunk == null) {
			job.forfeited++;
			positionsForfeited++;
			return;
		}

		// Null when the breaker is offline, and loot then rolls without a player.
		final ServerPlayer breaker = job.breaker == null ? null : level.getServer().getPlayerList().getPlayer(job.breaker);
		final List<ItemStack> gathered = Block.getDrops(batch.state, level, probe.set(x, y, z), null, breaker, job.tool);
		if (gathered.isEmpty()) return;

		final RandomSource random = level.getRandom();
		// Centred on the block with a small random offset.
		final double half = EntityTypes.ITEM.getHeight() / 2.0;
		for (ItemStack stack : gathered) {
			if (stack.isEmpty()) continue;
			final ItemEntity entity = new ItemEntity(level,
					x + 0.5 + Mth.nextDouble(random, -0.25, 0.25),
					y + 0.5 + Mth.nextDouble(random, -0.25, 0.25) - half,
					z + 0.5 + Mth.nextDouble(random, -0.25, 0.25),
					stack);
			entity.setDefaultPickUpDelay();
			if (!level.addFreshEntity(entity)) {
				// Declined by the level; counted as forfeited.
				positionsForfeited++;
				continue;
			}
			entitiesSpawned++;
			itemsSpawned += stack.getCount();
			live.add(entity);
			liveOwners.add(job);
			job.live++;
		}
	}

	/**
	 * Drop removed entities from {@link #live}, compacting it and
	 * {@link #liveOwners} in place and releasing each owner's count.
	 */
	private void prune() {
		final int size = live.size();
		int kept = 0;
		for (int i = 0; i < size; i++) {
			final ItemEntity entity = live.get(i);
			final Job owner = liveOwners.get(i);
			if (entity.isRemoved()) {
				// Releases this entity from its job's share.
				owner.live--;
			} else {
				live.set(kept, entity);
				liveOwners.set(kept, owner);
				kept++;
			}
		}
		// Clears the tail so that removed entities and finished jobs are not held by the backing
		// arrays.
		for (int i = kept; i < size; i++) { live.set(i, null); liveOwners.set(i, null); }
		live.size(kept);
		liveOwners.size(kept);
	}

	/** True when no job is queued. */
	public boolean isIdle() { return jobs.isEmpty(); }

	/** This mode's items counted live as of the last prune. */
	public int liveEntities() {
		return live.size();
	}

	public long pendingPositions() { return pendingPositions; }
	public long entitiesSpawned() { return entitiesSpawned; }
	public long itemsSpawned() { return itemsSpawned; }
	public long positionsForfeited() { return positionsForfeited; }
	public long lastNanos() { return lastNanos; }
	public long peakNanos() { return peakNanos; }

	private static final class Batch {
		private final BlockState state;
		private final long[] positions;

		private Batch(BlockState state, long[] positions) {
			this.state = state;
			this.positions = positions;
		}
	}

	private static final class Job {
		@Nullable private final UUID breaker;
		private final ItemStack tool;
		private final ObjectArrayList<Batch> batches;
		private int batchIndex;
		private int cursor;
		private long forfeited;
		// Entities this job has spawned that have not yet been seen removed.
		private int live;

		private Job(@Nullable UUID breaker, ItemStack tool, ObjectArrayList<Batch> batches) {
			this.breaker = breaker;
			this.tool = tool;
			this.batches = batches;
		}

		private boolean exhausted() { return batchIndex >= batches.size(); }
	}
}
