// Stand-in for Minecraft 1.21.1's Item (class_1792), written for the CBD stand-in host.
package net.minecraft;

/** An item type: a name and, for damageable items, a maximum damage. */
public class class_1792 {
    public final String name;
    public final int maxDamage;

    public class_1792(String name, int maxDamage) {
        this.name = name;
        this.maxDamage = maxDamage;
    }
}
