// Stand-in for Minecraft's GenerationChunkHolder: only a type argument of the light step here.
package net.minecraft.server.level;

public class GenerationChunkHolder {
}
