package com.galnera.blockbreak.drop;

import com.galnera.blockbreak.sweep.SweepScheduler;

import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongArrays;
import it.unimi.dsi.fastutil.objects.Reference2ObjectMap;
import it.unimi.dsi.fastutil.objects.Reference2ObjectOpenHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Records the positions a break removed, grouped by the state that was there,
 * for {@link InPlaceDropSpawner} to roll loot against once the sweep finishes.
 * <p>
 * Each state keeps at most a configured number of positions; every position
 * beyond that is counted as discarded. When the cap is bounded, each column is
 * kept as a max-heap of squared distance to the anchor, so an over-cap position
 * only ever displaces one farther out and the nearest positions are retained.
 * The columns are ordered nearest-first at {@link #positions()}.
 */
public final class PlacedDropCollector implements SweepScheduler.PositionSink {

	/** Largest column {@link #positions()} sorts; larger ones are left in heap order. */
	private static final int MAX_SORTED = 1 << 20;

	private final int maxPerState;
	private final boolean bounded;
	private final int anchorX, anchorY, anchorZ;
	private final Reference2ObjectOpenHashMap<BlockState, LongArrayList> positions = new Reference2ObjectOpenHashMap<>();

	private int sectionX, sectionY, sectionZ;
	private long recorded;
	private long discarded;

	public PlacedDropCollector(long maxPerState, BlockPos anchor) {
		// Clamped into int range; a negative cap records nothing.
		this.maxPerState = Math.clamp(maxPerState, 0, Integer.MAX_VALUE);
		// Unbounded only at Integer.MAX_VALUE. Columns then stay in insertion order and are never
		// sorted.
		this.bounded = this.maxPerState != Integer.MAX_VALUE;
		this.anchorX = anchor.getX();
		this.anchorY = anchor.getY();
		this.anchorZ = anchor.getZ();
	}

	@Override
	public void at(int originX, int originY, int originZ) {
		this.sectionX = originX;
		this.sectionY = originY;
		this.sectionZ = originZ;
	}

	@Override
	public void accept(BlockState state, int index) {
		// A zero cap counts every position as discarded and creates no columns.
		if (maxPerState == 0) { discarded++; return; }

		// Section-local index: x in the low four bits, z in the next four, y above.
		final long pos = BlockPos.asLong(
				sectionX + (index & 15),
				sectionY + (index >> 8),
				sectionZ + ((index >> 4) & 15));

		LongArrayList column = positions.get(state);
		if (column == null) { column = new LongArrayList(); positions.put(state, column); }

		if (column.size() < maxPerState) {
			// When bounded, every append goes through the heap so the farthest position stays at
			// index 0.
			if (bounded) siftUp(column, pos); else column.add(pos);
			recorded++;
			return;
		}

		// Full. Only a position nearer than the farthest retained may displace
		// it; the root of the max-heap is that farthest one.
		if (bounded && distSq(pos) < distSq(column.getLong(0))) siftDown(column, pos);
		discarded++;
	}

	/** Squared distance to the anchor. */
	private long distSq(long packed) {
		final long dx = BlockPos.getX(packed) - anchorX;
		final long dy = BlockPos.getY(packed) - anchorY;
		final long dz = BlockPos.getZ(packed) - anchorZ;
		// Long arithmetic keeps the squares of far-apart coordinates from overflowing.
		return dx * dx + dy * dy + dz * dz;
	}

	private void siftUp(LongArrayList heap, long pos) {
		heap.add(pos);
		final long dist = distSq(pos);
		int i = heap.size() - 1;
		while (i > 0) {
			final int parent = (i - 1) >>> 1;
			final long above = heap.getLong(parent);
			// Stops on ties, so an equal-distance entry never rises above an existing one.
			if (distSq(above) >= dist) break;
			heap.set(i, above);
			i = parent;
		}
		heap.set(i, pos);
	}

	private void siftDown(LongArrayList heap, long pos) {
		final int size = heap.size();
		final long dist = distSq(pos);
		int i = 0;
		while (true) {
			int child = (i << 1) + 1;
			if (child >= size) break;
			long childDist = distSq(heap.getLong(child));
			final int right = child + 1;
			if (right < size) {
				final long rightDist = distSq(heap.getLong(right));
				if (rightDist > childDist) { child = right; childDist = rightDist; }
			}
			// The children are no farther than the new position, so it settles here.
			if (childDist <= dist) break;
			heap.set(i, heap.getLong(child));
			i = child;
		}
		heap.set(i, pos);
	}

	/** True when no state has a column. */
	public boolean isEmpty() { return positions.isEmpty(); }

	/**
	 * The recorded columns. When bounded, each column of up to
	 * {@link #MAX_SORTED} entries is first sorted nearest-first from the anchor.
	 */
	public Reference2ObjectMap<BlockState, LongArrayList> positions() {
		if (bounded) {
			for (LongArrayList column : positions.values()) {
				final int size = column.size();
				// Columns larger than MAX_SORTED are left in heap order.
				if (size > 1 && size <= MAX_SORTED) {
					// Sorting in place breaks the max-heap order, so accept should not be called
					// after this.
					LongArrays.quickSort(column.elements(), 0, size,
							(a, b) -> Long.compare(distSq(a), distSq(b)));
				}
			}
		}
		return positions;
	}
	public long recorded() { return recorded; }

	/** Positions not kept because their state's column was already full or the cap was zero. */
	public long discarded() { return discarded; }
}
