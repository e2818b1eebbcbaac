// Stand-in for Minecraft's Frustum: the stand-in's view volume is a box.
package net.minecraft.client.renderer.culling;

import net.minecraft.world.phys.Vec3;

public class Frustum {
    private final Vec3 min;
    private final Vec3 max;

    public Frustum(Vec3 min, Vec3 max) {
        this.min = min;
        this.max = max;
    }

    public boolean pointInFrustum(double x, double y, double z) {
        return x >= min.x() && x <= max.x() && y >= min.y() && y <= max.y() && z >= min.z() && z <= max.z();
    }
}
