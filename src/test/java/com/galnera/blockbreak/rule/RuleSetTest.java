/*
 * Exercises RuleSet without a server. It covers insertion order and duplicate handling for add and
 * addNew together with the revision counter, per-state id lookup against the block-state registry,
 * and the light-emitter flag, including that copyOf keeps a flag of its own.
 */
package com.galnera.blockbreak.rule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import org.junit.jupiter.api.Test;

/** The banlist and the lookup tables the sweeps read. */
class RuleSetTest {

    private static int id(BlockState state) {
        return Block.BLOCK_STATE_REGISTRY.getId(state);
    }

    @Test
    void addAndAddNewKeepOrderAndSkipDuplicates() {
        RuleSet rules = new RuleSet();
        assertTrue(rules.isEmpty());
        assertTrue(rules.add(Blocks.STONE));
        int revision = rules.revision();
        // A duplicate add returns false, and addNew with only known blocks returns an empty list;
        // the assertion after them shows neither call bumps the revision.
        assertFalse(rules.add(Blocks.STONE));
        assertEquals(List.of(), rules.addNew(List.of(Blocks.STONE)));
        assertEquals(revision, rules.revision());

        // addNew drops both the already banned STONE and the repeated SAND in its own input, and
        // it keeps the first-seen order.
        assertEquals(List.of(Blocks.SAND, Blocks.DIRT), rules.addNew(List.of(Blocks.SAND, Blocks.STONE, Blocks.DIRT, Blocks.SAND)));
        assertEquals(List.of(Blocks.STONE, Blocks.SAND, Blocks.DIRT), rules.blocks());
        assertTrue(rules.revision() > revision);
        assertTrue(rules.contains(Blocks.DIRT.defaultBlockState()));
        assertFalse(rules.contains(Blocks.AIR));
    }

    @Test
    void stateIdsCoverEveryStateOfABannedBlock() {
        RuleSet rules = RuleSet.of(Blocks.WATER);
        for (BlockState state : Blocks.WATER.getStateDefinition().getPossibleStates()) {
            assertTrue(rules.containsStateId(id(state)));
        }
        assertFalse(rules.containsStateId(id(Blocks.LAVA.defaultBlockState())));
        // Ids just outside the registry, -1 and its size, must return false rather than fail.
        assertFalse(rules.containsStateId(-1));
        assertFalse(rules.containsStateId(Block.BLOCK_STATE_REGISTRY.size()));
        // clear empties the id lookup as well as the block list.
        rules.clear();
        assertFalse(rules.containsStateId(id(Blocks.WATER.defaultBlockState())));
        assertTrue(rules.isEmpty());
    }

    @Test
    void emittersFollowTheBannedBlocks() {
        RuleSet rules = RuleSet.of(Blocks.STONE);
        assertFalse(rules.bansLightEmitters());
        rules.add(Blocks.TORCH);
        assertTrue(rules.bansLightEmitters());
        // The copy is taken while TORCH is banned, and removing TORCH from the original must leave
        // the copy's flag set.
        RuleSet copy = RuleSet.copyOf(rules);
        rules.remove(Blocks.TORCH);
        assertFalse(rules.bansLightEmitters());
        assertTrue(copy.bansLightEmitters());
    }
}
