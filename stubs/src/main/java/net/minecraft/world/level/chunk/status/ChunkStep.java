// Stand-in for Minecraft's ChunkStep: only a parameter type of the light step here.
package net.minecraft.world.level.chunk.status;

public class ChunkStep {
}
