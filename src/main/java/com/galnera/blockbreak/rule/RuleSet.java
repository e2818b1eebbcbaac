package com.galnera.blockbreak.rule;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The set of banned blocks, with flat lookup tables derived from it.
 *
 * <p>Mutators are synchronized; the lookup tables are {@code volatile}, replaced
 * wholesale on each rebuild, and read without locking.
 */
public final class RuleSet
{
    public static final RuleSet EMPTY = new RuleSet();

    /** Block registry id → "is this block banned", sized to the highest banned id. */
    private volatile boolean[] banned = new boolean[0];

    /** Block-state registry id → "is this state banned": every state of every banned block. */
    private volatile boolean[] bannedStates = new boolean[0];

    /** Whether any state of a banned block emits light; computed on each rebuild. */
    private volatile boolean bansLightEmitters;

    /** The banned blocks, in insertion order. */
    private final Set<Block> blocks = new LinkedHashSet<> ();

    /** Bumped on every rebuild. */
    private volatile int revision;

    /** Exact banlist membership. */
    public boolean contains(Block block) {
        // The volatile field is read once, so the length check and the index hit the same array
        // even if a rebuild swaps it concurrently.
        boolean[] table = banned;
        int id = BuiltInRegistries.BLOCK.getId ( block );
        // An unregistered block (id -1), or any id above the highest banned one, counts as not
        // banned.
        return id >= 0 && id < table.length && table[id];
    }

    /** Exact banlist membership by {@link net.minecraft.world.level.block.Block#BLOCK_STATE_REGISTRY}
     * id: whether the state with this id belongs to a banned block. */
    public boolean containsStateId(int stateId) {
        boolean[] table = bannedStates;
        return stateId >= 0 && stateId < table.length && table[stateId];
    }

    public boolean contains(BlockState state) {
        return contains(state.getBlock());
    }

    public boolean isEmpty() {
        // The length is 0 only when no banned block has a registry id. rebuild sizes the table to
        // the highest banned id + 1.
        return banned.length == 0;
    }

    /** Monotonic stamp of the banlist; equal revisions mean an identical set. */
    public int revision() {
        return revision;
    }

    public synchronized boolean add(Block block) {
        // For a duplicate, there is no rebuild and revision stays unchanged.
        if (!blocks.add(block)) return false;
        rebuild();
        return true;
    }

    public synchronized boolean addAll(Collection<Block> toAdd) {
        boolean changed = false;
        for (Block block : toAdd) {
            // Uses |= rather than ||, so every remaining block is still added after the first
            // change.
            changed |= blocks.add(block);
        }
        if (changed) rebuild();
        return changed;
    }

    /** Adds only the blocks not already banned, returning the ones that were new. */
    public synchronized List<Block> addNew(Collection<Block> toAdd) {
        // Returns new blocks in toAdd order. A block repeated within toAdd is returned once.
        List<Block> added = new ArrayList<> ( toAdd.size() );
        for (Block block : toAdd) {
            if (blocks.add(block)) added.add(block);
        }
        if (!added.isEmpty()) rebuild();
        return added;
    }

    /** An independent copy of the rules as they are now. */
    public static RuleSet copyOf(RuleSet other) {
        RuleSet copy = new RuleSet();
        // other.blocks() takes and releases other's lock before addAll takes copy's, so the two
        // locks are never held together.
        copy.addAll(other.blocks());
        return copy;
    }

    public synchronized boolean remove(Block block) {
        if (!blocks.remove(block)) return false;
        rebuild();
        return true;
    }

    public synchronized void clear() {
        if (blocks.isEmpty()) return;
        blocks.clear();
        rebuild();
    }

    /** A rule set holding just {@code block}. */
    public static RuleSet of(Block block) {
        RuleSet set = new RuleSet();
        set.add(block);
        return set;
    }

    public static RuleSet of(Collection<Block> blocks) {
        RuleSet set = new RuleSet();
        set.addAll(blocks);
        return set;
    }

    public synchronized List<Block> blocks() {
        // Returns a snapshot taken under the lock, so callers can iterate it while other threads
        // mutate the set.
        return List.copyOf(blocks);
    }

    public synchronized int size() {
        return blocks.size();
    }

    /** Whether any state of a banned block emits light. */
    public boolean bansLightEmitters() {
        return bansLightEmitters;
    }

    /**
     * Caller must hold this object's lock. Every table is built fresh and then assigned, so
     * lock-free readers never see a half-filled array.
     */
    private void rebuild() {
        int max = -1;
        List<Integer> ids = new ArrayList<> ( blocks.size() );
        for (Block block : blocks) {
            int id = BuiltInRegistries.BLOCK.getId(block);
            ids.add(id);
            if (id > max) max = id;
        }

        // Sized to the whole state registry, not the highest banned state. An empty set gets
        // length 0, so containsStateId is false for every id.
        boolean[] stateTable = new boolean[blocks.isEmpty() ? 0 : Block.BLOCK_STATE_REGISTRY.size()];
        boolean bansLight = false;
        for (Block block : blocks) {
            for (BlockState state : block.getStateDefinition().getPossibleStates()) {
                int sid = Block.BLOCK_STATE_REGISTRY.getId(state);
                if (sid >= 0 && sid < stateTable.length) stateTable[sid] = true;
                bansLight |= state.getLightEmission() > 0;
            }
        }
        bannedStates = stateTable;
        bansLightEmitters = bansLight;

        // With no registered banned block, max stays -1 and the table is empty, which isEmpty
        // relies on.
        boolean[] table = new boolean[max + 1];
        for (int id : ids) {
            if (id >= 0) table[id] = true;
        }

        banned = table; // published after the state tables
        // Incremented only under the lock, so no bump is lost despite the non-atomic ++.
        revision++;
    }
}
