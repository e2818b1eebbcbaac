// Stand-in for Minecraft's RegionStorageInfo: only a parameter type of chunk reading here.
package net.minecraft.world.level.chunk.storage;

public class RegionStorageInfo {
}
