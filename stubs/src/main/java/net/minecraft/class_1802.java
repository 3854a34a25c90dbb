// Stand-in for Minecraft 1.21.1's Items (class_1802), written for the CBD stand-in host.
package net.minecraft;

/** The item types the stand-in host knows. */
public final class class_1802 {
    public static final class_1792 AIR = new class_1792("air", 0);
    public static final class_1792 STONE = new class_1792("stone", 0);
    /** ELYTRA, max damage 432. */
    public static final class_1792 field_8833 = new class_1792("elytra", 432);

    private class_1802() {
    }
}
