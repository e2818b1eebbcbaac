// Stand-in for Minecraft's ServerLevel: a flat dimension of layered blocks, its chunks, entities,
// game rules and saved data.
package net.minecraft.server.level;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.level.storage.LevelData;

/**
 * Unlike Minecraft's ServerLevel, block reads and writes have no build-height check, so there is
 * no void air, and setBlock ignores its flags, sends no updates and always returns true.
 */
public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final List<Block> layers;
    private final ServerChunkCache chunkSource;
    private final DimensionDataStorage dataStorage;
    private final GameRules gameRules = new GameRules();
    private final RandomSource random = RandomSource.create();
    private final List<Entity> entities = new ArrayList<>();

    /** layers.get(i) fills y = minY + i of every generated chunk. */
    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, int minY, int sectionCount,
            List<Block> layers, Path dataDir) {
        super(dimension, minY, sectionCount);
        this.server = server;
        this.layers = List.copyOf(layers);
        this.chunkSource = new ServerChunkCache(this);
        this.dataStorage = new DimensionDataStorage(dataDir);
    }

    List<Block> layers() {
        return layers;
    }

    public MinecraftServer getServer() {
        return server;
    }

    public ServerChunkCache getChunkSource() {
        return chunkSource;
    }

    @Override
    public ThreadedLevelLightEngine getLightEngine() {
        return chunkSource.getLightEngine();
    }

    public DimensionDataStorage getDataStorage() {
        return dataStorage;
    }

    public GameRules getGameRules() {
        return gameRules;
    }

    public RandomSource getRandom() {
        return random;
    }

    /** Above the top layer at 0, 0. */
    public LevelData.RespawnData getRespawnData() {
        // The respawn point is fixed here, not read from saved level data.
        return new LevelData.RespawnData(new BlockPos(0, getMinY() + layers.size(), 0));
    }

    /** Loads the chunk when it is not loaded. */
    @Override
    public BlockState getBlockState(BlockPos pos) {
        return chunkSource.getChunk(pos.getX() >> 4, pos.getZ() >> 4).getBlockState(pos);
    }

    @Override
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        chunkSource.getChunk(pos.getX() >> 4, pos.getZ() >> 4).setBlockState(pos, state);
        return true;
    }

    /**
     * Always accepts the entity, with no duplicate-UUID check as in Minecraft.
     */
    public boolean addFreshEntity(Entity entity) {
        entities.add(entity);
        return true;
    }

    /** The entities not yet discarded. */
    public List<Entity> getAllEntities() {
        entities.removeIf(Entity::isRemoved);
        return List.copyOf(entities);
    }
}
