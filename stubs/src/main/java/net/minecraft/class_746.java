// Stand-in for Minecraft 1.21.1's ClientPlayerEntity (class_746), written for the CBD stand-in host.
package net.minecraft;

import java.util.EnumMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The local player: spawns at (0.5, 0, 0.5) facing +Z, turns, walks from its input, jumps, lands on the
 * ground at y = 0, is stopped by placed blocks, glides with an elytra, drops items.
 */
public class class_746 extends class_1297 {
    private static final Logger LOG = LoggerFactory.getLogger("Minecraft");

    /** input */
    public class_744 field_3913 = new class_743(class_310.method_1551().field_1690);
    /** networkHandler */
    public class_634 field_3944;
    public double vx, vy, vz;
    public boolean sneaking, sprinting, fallFlying;
    /** Times a drop removed something. */
    public int dropCount;
    private final class_1661 inventory = new class_1661();
    private final Map<class_1304, class_1799> equipment = new EnumMap<>(class_1304.class);

    public class_746(class_638 world, class_634 networkHandler) {
        super("player", 0.5, 0, 0.5, 0.6, 1.8, 1.62);
        this.world = world;
        this.field_3944 = networkHandler;
        inventory.main[0] = new class_1799(class_1802.STONE, 64);
    }

    /** changeLookDirection: mouse-style deltas, 0.15 degrees each; pitch stays within +-90. */
    public void method_5872(double dx, double dy) {
        yaw += (float) (dx * 0.15);
        pitch = Math.clamp(pitch + (float) (dy * 0.15), -90f, 90f);
    }

    /** getInventory */
    public class_1661 method_31548() {
        return inventory;
    }

    /** dropSelectedItem: drops one item, or the whole stack; false when the slot is empty. */
    public boolean method_7290(boolean entireStack) {
        class_1799 stack = inventory.getSelectedStack();
        if (stack.isEmpty()) {
            return false;
        }
        int n = entireStack ? stack.count : 1;
        stack.count -= n;
        if (stack.count <= 0) {
            inventory.main[inventory.field_7545] = class_1799.EMPTY;
        }
        // Nothing is spawned or sent; Minecraft sends the drop to the server.
        dropCount++;
        return true;
    }

    /** isFallFlying */
    public boolean method_6128() {
        return fallFlying;
    }

    /** getEquippedStack */
    public class_1799 method_6118(class_1304 slot) {
        return equipment.getOrDefault(slot, class_1799.EMPTY);
    }

    /** Puts a stack in an equipment slot, e.g. {@code equip(class_1304.field_6174, new class_1799(class_1802.field_8833))}. */
    public void equip(class_1304 slot, class_1799 stack) {
        equipment.put(slot, stack);
    }

    /** getBlockInteractionRange */
    public double method_55754() {
        return 4.5;
    }

    /** getEntityInteractionRange */
    public double method_55755() {
        return 3.0;
    }

    /** Wearing an elytra that is not about to break. */
    public boolean canGlide() {
        class_1799 chest = method_6118(class_1304.field_6174);
        return chest.method_31574(class_1802.field_8833) && chest.method_7919() < chest.method_7936() - 1;
    }

    /** One game tick of input and movement. */
    public void tick() {
        boolean jumpWasDown = field_3913.field_3904;
        field_3913.method_3129(sneaking, 0.3f);
        class_744 in = field_3913;
        sneaking = in.field_3903;
        class_315 options = class_310.method_1551().field_1690;
        sprinting = in.field_3905 > 0 && !sneaking && options != null && options.field_1867.isPressed();

        if (!onGround && !fallFlying && in.field_3904 && !jumpWasDown && canGlide()) {
            fallFlying = true;
            LOG.info("Player started fall flying at y {}", y);
        }
        if (onGround && in.field_3904) {
            vy = 0.42;
        }
        if (fallFlying) {
            class_243 look = lookVec();
            vx += (look.x * 0.6 - vx) * 0.1;
            vz += (look.z * 0.6 - vz) * 0.1;
        } else {
            double f = in.field_3905;
            double s = in.field_3907;
            double len = Math.sqrt(f * f + s * s);
            double speed = (sprinting ? 0.13 : 0.1) / Math.max(1.0, len);
            double sin = Math.sin(Math.toRadians(yaw));
            double cos = Math.cos(Math.toRadians(yaw));
            vx = (s * cos - f * sin) * speed;
            vz = (f * cos + s * sin) * speed;
        }

        x += vx;
        if (world != null && world.collides(method_5829())) {
            x -= vx;
            vx = 0;
        }
        z += vz;
        if (world != null && world.collides(method_5829())) {
            z -= vz;
            vz = 0;
        }
        // Only the ground at y = 0 stops vertical movement; placed blocks are not checked, unlike
        // Minecraft.
        if (y + vy <= 0) {
            y = 0;
            vy = 0;
            onGround = true;
            fallFlying = false;
        } else {
            y += vy;
            onGround = false;
        }
        vy = fallFlying ? Math.max((vy - 0.02) * 0.98, -0.5) : (vy - 0.08) * 0.98;
    }
}
