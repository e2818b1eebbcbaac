package com.galnera.blockbreak.client.anim;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.state.level.BlockBreakingRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * The break preview: while a block is being broken, its crack is shown on the other blocks of the
 * same type around it, since a successful break removes them all.
 *
 * <p>The destroy target is observed while a break continues; every client tick publishes a fresh
 * snapshot, which the render side reads and merges onto the vanilla break overlay.
 */
public final class BreakPreview {

    /** Reach of the preview around the target, in blocks, on each axis. */
    public static final int RANGE = 8;

    private static final BreakPreview INSTANCE = new BreakPreview();

    /** The current destroy target; null when no break is observed. */
    @Nullable
    private BlockPos target;

    /** Published by {@link #tick}, replaced wholesale and never mutated, so the render side reads it as is. */
    private volatile List<BlockBreakingRenderState> snapshot = List.of();

    /** How many entries the last extraction appended. */
    private int lastSubmitted;

    private BreakPreview() {
    }

    public static BreakPreview get() {
        return INSTANCE;
    }

    /** Remembers the current destroy target. */
    public void observe(BlockPos pos) {
        // An immutable copy, because the game mode may hand over a position it changes later.
        target = pos.immutable();
    }

    /**
     * Publishes the blocks of the target's type within {@link #RANGE} of it, target excluded and
     * nearest first, at the current destroy stage. Publishes nothing without a target, a level or
     * a break under way.
     */
    public void tick() {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        BlockPos center = target;
        int stage = mc.gameMode == null ? -1 : mc.gameMode.getDestroyStage();
        if (center == null || level == null || stage < 0 || stage > 9) {
            snapshot = List.of();
            return;
        }
        BlockState targetState = level.getBlockState(center);
        if (targetState.isAir()) {
            snapshot = List.of();
            return;
        }

        Block block = targetState.getBlock();
        List<BlockPos> found = new ArrayList<>();
        BlockPos.MutableBlockPos probe = new BlockPos.MutableBlockPos();
        for (int dx = -RANGE; dx <= RANGE; dx++) {
            for (int dy = -RANGE; dy <= RANGE; dy++) {
                for (int dz = -RANGE; dz <= RANGE; dz++) {
                    if (dx == 0 && dy == 0 && dz == 0) continue;
                    probe.set(center.getX() + dx, center.getY() + dy, center.getZ() + dz);
                    if (level.getBlockState(probe).getBlock() == block) found.add(probe.immutable());
                }
            }
        }
        found.sort(Comparator.comparingLong(p -> distSq(p, center)));

        List<BlockBreakingRenderState> entries = new ArrayList<>(found.size());
        for (BlockPos pos : found) entries.add(new BlockBreakingRenderState(pos, stage));
        snapshot = List.copyOf(entries);
    }

    private static long distSq(BlockPos a, BlockPos b) {
        long dx = a.getX() - b.getX();
        long dy = a.getY() - b.getY();
        long dz = a.getZ() - b.getZ();
        return dx * dx + dy * dy + dz * dz;
    }

    /** What the last tick published; unmodifiable. */
    public List<BlockBreakingRenderState> snapshot() {
        return snapshot;
    }

    public void recordSubmitted(int count) {
        lastSubmitted = count;
    }

    public int lastSubmitted() {
        return lastSubmitted;
    }

    /** Forgets the target and publishes nothing. */
    public void clear() {
        target = null;
        snapshot = List.of();
    }

    /** On disconnect: clears, and zeroes the kept count. */
    public void reset() {
        clear();
        lastSubmitted = 0;
    }
}
