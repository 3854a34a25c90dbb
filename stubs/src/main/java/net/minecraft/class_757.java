// Stand-in for Minecraft 1.21.1's GameRenderer (class_757): the camera, the field of view and the
// centre pick of the crosshair target. Carries what the mod's GameRendererAccessor mixin adds.
package net.minecraft;

import com.dallevel.mixin.GameRendererAccessor;

import standin.mixin.Mixins;

/** Game renderer: camera, fov 70 and the crosshair pick. */
public class class_757 implements GameRendererAccessor {
    private final class_310 client;
    private final class_4184 camera = new class_4184();

    public class_757(class_310 client) {
        this.client = client;
    }

    /** getCamera. */
    public class_4184 method_19418() {
        return camera;
    }

    /** getFov: fixed at 70 degrees. */
    public double method_3196(class_4184 camera, float tickDelta, boolean changingFov) {
        // Ignores every argument, unlike Minecraft, which reads the FOV option and applies its
        // effects.
        return 70.0;
    }

    @Override
    public double cbd$getFov(class_4184 camera, float partialTick, boolean useFovSetting) {
        return method_3196(camera, partialTick, useFovSetting);
    }

    /**
     * updateTargetedEntity ("pick"): what the crosshair points at. Blocks first; an entity wins only when
     * strictly nearer than the block hit and within entity reach.
     */
    public void method_3190(float tickDelta) {
        class_746 player = client.field_1724;
        class_638 world = client.field_1687;
        if (player != null && world != null) {
            camera.update(player);
            class_243 eye = camera.method_19326();
            org.joml.Vector3f l = camera.method_19335();
            class_243 dir = new class_243(l.x, l.y, l.z);
            double blockReach = player.method_55754();
            double entityReach = player.method_55755();
            class_239 hit = world.method_17742(new class_3959(eye, eye.method_1019(dir.method_1021(blockReach)),
                    class_3959.class_3960.field_17559, class_3959.class_242.field_1348, player));
            double limitSq = hit.method_17783() == class_239.class_240.field_1333
                    ? entityReach * entityReach : hit.method_17784().method_1025(eye);
            double reach = Math.max(blockReach, entityReach);
            class_238 box = player.method_5829().method_18804(dir.method_1021(reach)).method_1009(1, 1, 1);
            class_3966 entityHit = class_1675.method_18075(player, eye, eye.method_1019(dir.method_1021(entityReach)), box,
                    e -> !e.method_7325() && e.method_5863(), limitSq);
            client.field_1692 = null;
            if (entityHit != null) {
                double d = entityHit.method_17784().method_1025(eye);
                if (d < limitSq && d <= entityReach * entityReach) {
                    hit = entityHit;
                    client.field_1692 = entityHit.method_17782();
                }
            }
            client.field_1765 = hit;
        }
        Mixins.inject(this, "net/minecraft/class_757", "method_3190(F)V", "RETURN", tickDelta);
    }
}
