package com.dallevel.input;

import com.dallevel.mixin.GameRendererAccessor;

import net.minecraft.class_1297;
import net.minecraft.class_1675;
import net.minecraft.class_238;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_3959;
import net.minecraft.class_3965;
import net.minecraft.class_3966;
import net.minecraft.class_4184;

import org.joml.Vector3f;

/**
 * Builds the ray through an arbitrary point on the screen, rather than through
 * the centre the way vanilla always does.
 *
 * <p>Everything else about which block or entity the player touches is
 * delegated to the normal vanilla ray-cast functions: the player's block and
 * entity interaction ranges still apply, blocks in front of an entity still
 * block it, and entities still have to pass the vanilla pick check.
 *
 * <p>The result is either an entity hit, a block hit or a miss, because
 * interactions differ depending on what the cursor landed on.
 */
public final class ScreenRay {

    private ScreenRay() {
    }

    /**
     * Ray-cast the world from a screen position as vanilla would from the crosshair.
     *
     * @param nx          screen x, 0 left to 1 right
     * @param ny          screen y, 0 top to 1 bottom
     * @param partialTick game timer progress between ticks
     * @return the hit, or {@code null} when there is no player, level, renderer or usable direction
     */
    public static class_239 pick(float nx, float ny, float partialTick) {
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null || mc.field_1687 == null || mc.field_1773 == null) {
            return null;
        }
        class_4184 camera = mc.field_1773.method_19418();
        class_243 direction = directionThrough(mc, camera, nx, ny, partialTick);
        if (direction == null) {
            return null;
        }

        class_243 eye = camera.method_19326();
        double blockRange = mc.field_1724.method_55754();
        double entityRange = mc.field_1724.method_55755();
        // Used only to size the entity search box; each check keeps its own range.
        double range = Math.max(blockRange, entityRange);

        // The block check runs first because it ends the walk wherever a shape
        // actually stops the ray, which is also how the entity walk must know
        // how far it is allowed to go. Doing them the other way round would let
        // an entity behind a wall be selected.
        class_243 blockEnd = eye.method_1019(direction.method_1021(blockRange));
        class_239 blockHit = mc.field_1687.method_17742(new class_3959(
                eye, blockEnd,
                class_3959.class_3960.field_17559,
                class_3959.class_242.field_1348,
                mc.field_1724));

        // With no block hit, entities may be picked out to the full entity range; otherwise only
        // nearer than the block hit point, so nothing behind a wall wins.
        double closestSq = blockHit.method_17783() == class_239.class_240.field_1333
                ? entityRange * entityRange
                : blockHit.method_17784().method_1025(eye);

        class_243 entityEnd = eye.method_1019(direction.method_1021(entityRange));
        // The box is the player's bounds stretched along the ray by the longer range and grown by
        // one block each way, so entities near the ray's edge are still candidates.
        class_238 searchBox = mc.field_1724.method_5829()
                .method_18804(direction.method_1021(range))
                .method_1009(1.0, 1.0, 1.0);

        class_3966 entityHit = class_1675.method_18075(
                mc.field_1724, eye, entityEnd, searchBox,
                ScreenRay::isPickable, closestSq);

        if (entityHit != null) {
            double entityDistSq = entityHit.method_17784().method_1025(eye);
            // Strictly nearer than the block hit and within entity range; a tie goes to the block.
            if (entityDistSq < closestSq && entityDistSq <= entityRange * entityRange) {
                return entityHit;
            }
        }
        return blockHit;
    }

    /**
     * The block part of {@link #pick}: the block hit, or {@code null} when the
     * ray hit an entity or nothing.
     */
    public static class_3965 pickBlock(float nx, float ny, float partialTick) {
        class_239 hit = pick(nx, ny, partialTick);
        // A miss is also returned as a block-hit object, so the type check alone is not enough.
        return hit instanceof class_3965 block
                && hit.method_17783() == class_239.class_240.field_1332 ? block : null;
    }

    /** 
     * Skips spectators and entities that cannot be picked, so the pointer does
     * not select something the crosshair could not.
     */
    private static boolean isPickable(class_1297 entity) {
        // Spectators are skipped even when they would otherwise be pickable.
        return !entity.method_7325() && entity.method_5863();
    }

    /**
     * The unit vector from the eye through a screen position.
     *
     * <p>Built from the camera's basis vectors and the fov the world is
     * rendered with.
     *
     * @return the direction, or {@code null} when the window has no size or the
     *         direction is degenerate
     */
    private static class_243 directionThrough(class_310 mc, class_4184 camera,
                                              float nx, float ny, float partialTick) {
        int width = mc.method_22683().method_4489();
        int height = mc.method_22683().method_4506();
        // A minimised window can report zero size, which would divide by zero in the aspect.
        if (width <= 0 || height <= 0) {
            return null;
        }
        double fovDegrees = ((GameRendererAccessor) mc.field_1773)
                .cbd$getFov(camera, partialTick, true);
        // Example: a 70 degree fov gives tan(35 degrees), about 0.70, so the screen edge sits 0.70
        // units off the look axis at unit distance.
        double tanHalfFov = Math.tan(Math.toRadians(fovDegrees) * 0.5);
        // Horizontal spread is scaled by width over height, so 1920 by 1080 gives about 1.78.
        double aspect = (double) width / height;

        // Screen space with y up, where a raw position has it down.
        double viewX = (2.0 * nx - 1.0) * tanHalfFov * aspect;
        // Example: ny 0 gives viewY = tanHalfFov (top edge), ny 1 gives -tanHalfFov.
        double viewY = (1.0 - 2.0 * ny) * tanHalfFov;

        Vector3f look = camera.method_19335();
        Vector3f up = camera.method_19336();
        Vector3f left = camera.method_35689();

        // A pointer at the centre gives exactly the look vector vanilla raycasts along.
        double dx = look.x() + up.x() * viewY - left.x() * viewX;
        double dy = look.y() + up.y() * viewY - left.y() * viewX;
        double dz = look.z() + up.z() * viewY - left.z() * viewX;

        class_243 direction = new class_243(dx, dy, dz);
        double lengthSq = direction.method_1027();
        // Guards normalisation against a near-zero vector.
        if (lengthSq < 1.0e-9) {
            return null;
        }
        return direction.method_1029();
    }
}
