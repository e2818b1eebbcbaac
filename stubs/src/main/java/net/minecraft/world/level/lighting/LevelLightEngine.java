// Stand-in for Minecraft's LevelLightEngine. It computes no light: it holds the section data it is
// given, and notes which chunks must have their light computed again.
package net.minecraft.world.level.lighting;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.SectionPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.chunk.DataLayer;

public class LevelLightEngine {
    private final int minSection;
    private final int maxSection;
    private final Map<LightLayer, Map<SectionPos, DataLayer>> layers = new EnumMap<>(LightLayer.class);
    /** Chunks whose light has to be computed again. */
    public final Set<ChunkPos> lightToCompute = new HashSet<>();

    /** Light sections reach one section beyond the level's blocks on each side. */
    public LevelLightEngine(int minBlockSection, int sectionCount) {
        this.minSection = minBlockSection - 1;
        this.maxSection = minBlockSection + sectionCount + 1;
        for (LightLayer layer : LightLayer.values()) layers.put(layer, new HashMap<>());
    }

    public int getMinLightSection() {
        return minSection;
    }

    /** Exclusive. */
    public int getMaxLightSection() {
        return maxSection;
    }

    /** Stores the data for the section; null queues nothing. */
    public void queueSectionData(LightLayer layer, SectionPos pos, DataLayer data) {
        if (data != null) layers.get(layer).put(pos, data);
    }

    public LayerLightEventListener getLayerListener(LightLayer layer) {
        return layers.get(layer)::get;
    }

    /** A chunk whose data is not retained has its light computed again. */
    public void retainData(ChunkPos pos, boolean retain) {
        if (!retain) lightToCompute.add(pos);
    }

    public void initializeLight(ChunkPos pos, boolean lightCorrect) {
        if (!lightCorrect) lightToCompute.add(pos);
    }

    /** Without computed light, a section's emptiness changes nothing here. */
    public void updateSectionStatus(SectionPos pos, boolean empty) {
    }
}
