// Stand-in for Minecraft's WorldGenContext: the level a chunk is generated for.
package net.minecraft.world.level.chunk.status;

import net.minecraft.server.level.ServerLevel;

public record WorldGenContext(ServerLevel level) {
}
