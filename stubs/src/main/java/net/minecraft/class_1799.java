// Stand-in for Minecraft 1.21.1's ItemStack (class_1799), written for the CBD stand-in host.
package net.minecraft;

/** A count of one item, with damage for damageable items. */
public class class_1799 {
    public static final class_1799 EMPTY = new class_1799(class_1802.AIR, 0);

    public final class_1792 item;
    public int count;
    private int damage;

    public class_1799(class_1792 item, int count) {
        this.item = item;
        this.count = count;
    }

    public class_1799(class_1792 item) {
        this(item, 1);
    }

    public boolean isEmpty() {
        return count <= 0 || item == class_1802.AIR;
    }

    /** isOf */
    public boolean method_31574(class_1792 other) {
        return item == other;
    }

    /** getDamage */
    public int method_7919() {
        // Always 0 here; the game's stacks can take damage.
        return damage;
    }

    /** getMaxDamage */
    public int method_7936() {
        return item.maxDamage;
    }
}
