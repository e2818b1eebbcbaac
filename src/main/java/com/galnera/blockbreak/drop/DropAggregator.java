package com.galnera.blockbreak.drop;

import it.unimi.dsi.fastutil.objects.Object2LongMap;
import it.unimi.dsi.fastutil.objects.Object2LongOpenHashMap;
import it.unimi.dsi.fastutil.objects.Object2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import it.unimi.dsi.fastutil.objects.Reference2ObjectMap;
import it.unimi.dsi.fastutil.objects.Reference2ObjectOpenHashMap;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * Grants a break's loot from per-state break counts rather than per-block rolls.
 * <p>
 * For each state a bounded number of {@code Block.getDrops} rolls is taken and
 * scaled by the real break count. The totals are then either moved into a
 * player's inventory, with whatever does not fit handed to a
 * {@link RadiusDropSpawner}, or split across the states' recorded anchors and
 * queued on a {@link RadiusDropSpawner}.
 */
public final class DropAggregator {

	/** Rolls per state, before scaling to the real break count. */
	public static final int SAMPLES = 64;

	private DropAggregator() {}

	/** Where the overflow goes when the inventory fills. */
	public record Spill(RadiusDropSpawner spawner, BlockPos origin, int radius) {}

	/**
	 * Sample the loot for a break and grant it, up to {@code cap} per item.
	 * Whatever the player's inventory will not take is queued on the spill's
	 * spawner, if there is one.
	 */
	public static void grant(ServerLevel level, ServerPlayer player, BlockPos origin, ItemStack tool,
			Object2LongMap<BlockState> removed, long cap, @Nullable Spill spill) {
		final Loot loot = sample(level, player, origin, tool, removed, null);
		if (loot == null) return;

		final Object2LongMap<Item> overflow = new Object2LongOpenHashMap<>();
		for (Object2LongMap.Entry<Item> e : loot.totals().object2LongEntrySet()) {
			final ItemStack prototype = loot.prototypes().get(e.getKey());
			// The cap applies per item, and anything over it is dropped rather than overflowed.
			// For example, a total of 500 with a cap of 300 offers 300 to the inventory and never
			// spills the other 200.
			final long granted = Math.min(e.getLongValue(), cap);

			// Hand over one stack of the item's own width at a time, until the
			// inventory stops accepting.
			long given = granted;
			while (given > 0) {
				// Never more than one stack's width, so the int cast cannot truncate.
				final int want = (int) Math.min(given, prototype.getMaxStackSize());
				final ItemStack stack = prototype.copyWithCount(want);
				player.getInventory().add(stack);
				// Inventory.add shrinks the stack it is given by what it took, so the leftover
				// count gives the amount accepted.
				final int accepted = want - stack.getCount();
				given -= accepted;
				if (accepted == 0) break; // full — nothing further would fit either
			}
			if (given > 0) overflow.put(e.getKey(), given);
		}
		// With no spill, the overflow is discarded.
		if (!overflow.isEmpty() && spill != null) {
			spill.spawner().enqueue(spill.origin(), spill.radius(), overflow, loot.prototypes());
		}
	}

	/**
	 * Sample the loot for a break and spread it back to where the blocks were.
	 * <p>
	 * For each item, the grant is split across the {@link Share}s in proportion
	 * to what each state contributed to that item, and each part is anchored at
	 * its state's recorded positions.
	 */
	public static void scatter(RadiusDropSpawner spawner, ServerLevel level,
			@Nullable ServerPlayer player, BlockPos origin, ItemStack tool, Object2LongMap<BlockState> removed,
			SampledPositionCollector positions, int radius, long cap) {
		// One anchor set per state, resolved once. A state with no recorded
		// positions falls back to the origin.
		final Reference2ObjectMap<BlockState, long[]> anchors = new Reference2ObjectOpenHashMap<>();
		for (BlockState state : removed.keySet()) {
			final long[] recorded = positions.anchors(state);
			anchors.put(state, recorded == null || recorded.length == 0 ? new long[]{origin.asLong()} : recorded);
		}

		final Loot loot = sample(level, player, origin, tool, removed, anchors);
		if (loot == null) return;

		final ObjectArrayList<RadiusDropSpawner.AnchoredBatch> payouts = new ObjectArrayList<>();
		for (Object2LongMap.Entry<Item> e : loot.totals().object2LongEntrySet()) {
			final Item item = e.getKey();
			final long total = e.getLongValue();
			final long granted = Math.min(total, cap);
			// Only reached when the cap is zero or negative.
			if (granted <= 0) continue;

			final ItemStack prototype = loot.prototypes().get(item);
			final ObjectArrayList<Share> shares = loot.shares().get(item);
			if (prototype == null || shares == null) continue;

			// Proportional split, remainder on the last share so the grant is
			// conserved exactly.
			long consumed = 0;
			long cumulative = 0;
			for (int i = 0; i < shares.size(); i++) {
				final Share share = shares.get(i);
				cumulative += share.amount();
				// Shares of an item sum to its total, because both are built from the same scaled
				// amounts. So cumulative/total never exceeds 1. For example, shares 30 and 10 with
				// a cap of 20 give round(30/40*20)=15, and the last share gets 20-15=5.
				final long upTo = i == shares.size() - 1
						? granted
						: Math.round((double) cumulative / total * granted);
				final long part = upTo - consumed;
				consumed = upTo;
				// A small share can round to the same point as the previous one and gets nothing.
				if (part <= 0) continue;
				payouts.add(new RadiusDropSpawner.AnchoredBatch(prototype, part, anchors.get(share.state())));
			}
		}
		if (!payouts.isEmpty()) {
			spawner.enqueue(origin, radius, payouts);
		}
	}

	/**
	 * Run the loot tables and produce the item multiset for a break, shared by
	 * both delivery paths so the two cannot disagree about what a break yields.
	 *
	 * <p>Each state's share of every item is recorded for {@link #scatter}. When
	 * {@code anchors} is non-null, each state is rolled at its first anchor;
	 * otherwise at {@code origin}.
	 */
	@Nullable
	private static Loot sample(ServerLevel level, @Nullable ServerPlayer player, BlockPos origin, ItemStack tool,
			Object2LongMap<BlockState> removed, @Nullable Reference2ObjectMap<BlockState, long[]> anchors) {
		if (removed.isEmpty()) return null;

		final Object2LongMap<Item> totals = new Object2LongOpenHashMap<>();
		final Object2ObjectOpenHashMap<Item, ItemStack> prototypes = new Object2ObjectOpenHashMap<>();
		final Object2ObjectOpenHashMap<Item, ObjectArrayList<Share>> shares = new Object2ObjectOpenHashMap<>();

		for (Object2LongMap.Entry<BlockState> e : removed.object2LongEntrySet()) {
			final BlockState state = e.getKey();
			final long breaks = e.getLongValue();
			// States with no breaks are skipped, so they add no shares.
			if (breaks <= 0) continue;

			// Loot is rolled where the state actually stood when that is known.
			final BlockPos rollsAt = anchors == null || anchors.get(state) == null || anchors.get(state).length == 0
					? origin
					: BlockPos.of(anchors.get(state)[0]);

			// Never more than SAMPLES rolls, so the cost stays flat however large the break.
			// Because breaks is at least rolls, the scale below is always 1 or more.
			final int rolls = (int) Math.min(breaks, SAMPLES);
			final Object2LongMap<Item> sample = new Object2LongOpenHashMap<>();

			for (int i = 0; i < rolls; i++) {
				// Rolled with no block entity.
				final List<ItemStack> drops = Block.getDrops(state, level, rollsAt, null, player, tool);
				for (ItemStack d : drops) {
					if (d.isEmpty()) continue;
					sample.mergeLong(d.getItem(), d.getCount(), Long::sum);
					// An item is keyed by its Item alone. The first drop seen is the prototype, so
					// components on later drops of the same item are not kept.
					prototypes.putIfAbsent(d.getItem(), d.copyWithCount(1));
				}
			}

			// Scale the sample to the real break count.
			final double scale = (double) breaks / rolls;
			for (Object2LongMap.Entry<Item> s : sample.object2LongEntrySet()) {
				final long expected = Math.round(s.getLongValue() * scale);
				if (expected <= 0) continue;
				totals.mergeLong(s.getKey(), expected, Long::sum);
				shares.computeIfAbsent(s.getKey(), i -> new ObjectArrayList<>())
						.add(new Share(state, expected));
			}
		}

		// Null means nothing dropped, and both callers then grant nothing.
		return totals.isEmpty() ? null : new Loot(totals, prototypes, shares);
	}

	private record Share(BlockState state, long amount) {}

	private record Loot(Object2LongMap<Item> totals,
			Object2ObjectOpenHashMap<Item, ItemStack> prototypes,
			Object2ObjectOpenHashMap<Item, ObjectArrayList<Share>> shares) {}
}
