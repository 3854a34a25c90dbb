// Stand-in for Minecraft 1.21.1's Camera (class_4184): sits at the player's eyes and faces where
// the player looks.
package net.minecraft;

import org.joml.Vector3f;

/** Camera: eye position and look/up/left unit vectors (yaw 0 looks +Z, yaw 90 looks -X, pitch + looks down). */
public class class_4184 {
    private class_243 pos = class_243.ZERO;
    public float yaw;
    public float pitch;
    private final Vector3f look = new Vector3f(0, 0, 1);
    private final Vector3f up = new Vector3f(0, 1, 0);
    private final Vector3f left = new Vector3f(1, 0, 0);

    /** Moves the camera to the entity's eyes and turns it with it. */
    public void update(class_1297 entity) {
        // Vanilla interpolates by tick delta and supports third person; this always jumps to the
        // eyes.
        pos = entity.eyePos();
        yaw = entity.yaw;
        pitch = entity.pitch;
        double y = Math.toRadians(yaw);
        double p = Math.toRadians(pitch);
        float sy = (float) Math.sin(y);
        float cy = (float) Math.cos(y);
        float sp = (float) Math.sin(p);
        float cp = (float) Math.cos(p);
        look.set(-sy * cp, -sp, cy * cp);
        up.set(-sy * sp, cp, cy * sp);
        left.set(cy, 0, sy);
    }

    /** getPos: the eye position. */
    public class_243 method_19326() {
        return pos;
    }

    /** Look vector (a copy). */
    public Vector3f method_19335() {
        return new Vector3f(look);
    }

    /** Up vector (a copy). */
    public Vector3f method_19336() {
        return new Vector3f(up);
    }

    /** Left vector (a copy). */
    public Vector3f method_35689() {
        return new Vector3f(left);
    }
}
