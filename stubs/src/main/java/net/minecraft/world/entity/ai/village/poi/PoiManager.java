// Stand-in for Minecraft's PoiManager: only a parameter type of chunk reading here.
package net.minecraft.world.entity.ai.village.poi;

public class PoiManager {
}
