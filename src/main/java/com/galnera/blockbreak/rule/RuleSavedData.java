/*
 * Stores the banlist and the drop settings in the overworld's data storage, which lets them
 * outlive a restart. The server loads this object once at start. Every rule or setting change then
 * goes through one of the mutators here. Each mutator marks the data dirty so the next world save
 * writes it. Optional fields that are missing or won't decode fall back to the defaults below.
 */
package com.galnera.blockbreak.rule;

import com.galnera.blockbreak.BlockBreak;
import com.galnera.blockbreak.drop.DropMode;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

public final class RuleSavedData extends SavedData {

    /** Mode for a fresh world; older saves without the field get this too. */
    public static final DropMode DEFAULT_DROP_MODE = DropMode.PLACE;

    /** Spill radius for a fresh world; older saves without the field get it too. */
    public static final int DEFAULT_DROP_RADIUS = 32;

    /** Sentinel for no limit. */
    public static final int UNLIMITED = Integer.MAX_VALUE;

    /** Default per-type drop cap; older saves without the field get it too. */
    public static final int DEFAULT_MAX_DROPS_PER_TYPE = 25_000;

    /** Largest settable spill radius. */
    public static final int MAX_DROP_RADIUS = 256;

    /** Largest settable per-type drop cap. */
    public static final int MAX_DROPS_PER_TYPE = Integer.MAX_VALUE;

    /** Smallest settable spill radius. */
    public static final int MIN_DROP_RADIUS = 1;

    /**
     * Only "blocks" is required, so a save without it fails to decode. lenientOptionalFieldOf uses
     * the default both when a field is absent and when it fails to decode. For example, a stored
     * radius of 0 or 300 fails the 1..256 range check and loads as 32. The drop cap accepts 0 up
     * to Integer.MAX_VALUE.
     */
    public static final Codec<RuleSavedData> CODEC = RecordCodecBuilder.create(
            i -> i.group(
                    BuiltInRegistries.BLOCK.byNameCodec().listOf().fieldOf("blocks").forGetter(RuleSavedData::blocks),
                    DropMode.CODEC.lenientOptionalFieldOf("drop_mode", DEFAULT_DROP_MODE)
                            .forGetter(RuleSavedData::dropMode),
                    Codec.intRange(MIN_DROP_RADIUS, MAX_DROP_RADIUS)
                            .lenientOptionalFieldOf("drop_radius", DEFAULT_DROP_RADIUS)
                            .forGetter(RuleSavedData::dropRadius),
                    Codec.intRange(0, Integer.MAX_VALUE)
                            .lenientOptionalFieldOf("max_drops_per_type", DEFAULT_MAX_DROPS_PER_TYPE)
                            .forGetter(RuleSavedData::maxDropsPerType))
                    .apply(i, RuleSavedData::new));

    /**
     * The no-argument constructor supplies the instance for a world with no saved rules.
     * DataFixTypes.LEVEL selects the data fixer applied to the stored data on load.
     */
    public static final SavedDataType<RuleSavedData> TYPE =
            new SavedDataType<>(BlockBreak.id("rules"), RuleSavedData::new, CODEC, DataFixTypes.LEVEL);

    /**
     * Always an immutable copy that update replaces wholesale and never mutates in place.
     */
    private List<Block> blocks;

    private DropMode dropMode;

    private int dropRadius;

    private int maxDropsPerType;

    /**
     * An empty banlist with every default, used when the world has no saved rules yet.
     */
    public RuleSavedData() {
        this(
                List.of(),
                DEFAULT_DROP_MODE,
                DEFAULT_DROP_RADIUS,
                DEFAULT_MAX_DROPS_PER_TYPE );
    }

    public RuleSavedData(
            List<Block> blocks,
            DropMode dropMode,
            int dropRadius,
            int maxDropsPerType ) {
        // Copying detaches the stored list from the caller's list. List.copyOf also rejects null
        // elements.
        this.blocks = List.copyOf ( blocks );
        this.dropMode = dropMode;
        this.dropRadius = dropRadius;
        this.maxDropsPerType = maxDropsPerType;
    }

    public List<Block> blocks() {
        return blocks;
    }

    public DropMode dropMode() {
        return dropMode;
    }

    public int dropRadius() {
        return dropRadius;
    }

    public int maxDropsPerType() {
        return maxDropsPerType;
    }

    /**
     * Callers pass the full current banlist, not just the new blocks, and the whole list is
     * replaced.
     */
    public void update(List<Block> blocks) {
        this.blocks = List.copyOf ( blocks );
        setDirty ();
    }

    public void setDropMode(DropMode dropMode) {
        this.dropMode = dropMode;
        setDirty ();
    }

    /**
     * The radius is stored without checking. A value outside 1..256 is saved but loads back as the
     * default.
     */
    public void setDropRadius(int dropRadius) {
        this.dropRadius = dropRadius;
        setDirty ();
    }

    /**
     * A negative cap is saved as given but loads back as the default of 25,000.
     */
    public void setMaxDropsPerType(int maxDropsPerType) {
        this.maxDropsPerType = maxDropsPerType;
        setDirty ();
    }
}
