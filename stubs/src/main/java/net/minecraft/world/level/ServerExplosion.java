// Stand-in for Minecraft's ServerExplosion: blows up the non-air blocks within a sphere, except the
// indestructible ones.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

public class ServerExplosion {
    private final ServerLevel level;
    private final Entity source;
    private final Vec3 center;
    private final float radius;

    public ServerExplosion(ServerLevel level, Entity source, Vec3 center, float radius) {
        this.level = level;
        this.source = source;
        this.center = center;
        this.radius = radius;
    }

    public LivingEntity getIndirectSourceEntity() {
        return source instanceof LivingEntity living ? living : null;
    }

    /**
     * Sets every non-air block in the sphere to air, with no drops and no harm to entities;
     * Minecraft's explosion traces rays weakened by blast resistance and damages entities.
     */
    public void explode() {
        List<BlockPos> toBlow = new ArrayList<>();
        int r = (int) Math.ceil(radius);
        BlockPos c = BlockPos.containing(center);
        for (int x = -r; x <= r; x++) {
            for (int y = -r; y <= r; y++) {
                for (int z = -r; z <= r; z++) {
                    BlockPos pos = c.offset(x, y, z);
                    if (x * x + y * y + z * z <= radius * radius && !level.getBlockState(pos).isAir()) toBlow.add(pos);
                }
            }
        }
        interactWithBlocks(toBlow);
    }

    private void interactWithBlocks(List<BlockPos> toBlow) {
        for (BlockPos pos : toBlow) {
            if (!level.getBlockState(pos).getBlock().isIndestructible()) {
                level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
            }
        }
    }
}
