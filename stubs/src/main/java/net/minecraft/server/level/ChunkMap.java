// Stand-in for Minecraft's ChunkMap: the loaded chunks of a level and the players that see them.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;

public class ChunkMap {
    /** How many chunks a player sees around its own, on each axis. */
    public static final int VIEW_DISTANCE = 5;

    private final ServerLevel level;
    private final ServerChunkCache cache;

    ChunkMap(ServerLevel level, ServerChunkCache cache) {
        this.level = level;
        this.cache = cache;
    }

    public void forEachReadyToSendChunk(Consumer<LevelChunk> action) {
        List.copyOf(cache.loaded.values()).forEach(action);
    }

    public List<ServerPlayer> getPlayers(ChunkPos pos, boolean boundaryOnly) {
        List<ServerPlayer> players = new ArrayList<>();
        for (ServerPlayer player : level.getServer().getPlayerList().getPlayers()) {
            ChunkPos at = player.chunkPosition();
            if (player.level() == level && Math.abs(at.x() - pos.x()) <= VIEW_DISTANCE
                    && Math.abs(at.z() - pos.z()) <= VIEW_DISTANCE) {
                players.add(player);
            }
        }
        return players;
    }
}
