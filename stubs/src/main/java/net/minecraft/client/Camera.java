// Stand-in for Minecraft's Camera: a position and what it sees.
package net.minecraft.client;

import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.world.phys.Vec3;

public class Camera {
    private final Vec3 position;
    private final Frustum frustum;

    public Camera(Vec3 position, Frustum frustum) {
        this.position = position;
        this.frustum = frustum;
    }

    public Vec3 position() {
        return position;
    }

    public Frustum getCullFrustum() {
        return frustum;
    }
}
