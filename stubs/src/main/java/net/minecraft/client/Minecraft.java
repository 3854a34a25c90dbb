// Stand-in for Minecraft 1.21.1's client class under its Mojang name (Minecraft), as the NeoForge
// side of the mod sees it. The intermediary-named client (net.minecraft.class_310) extends it, so both
// names are the same object.
package net.minecraft.client;

import net.minecraft.class_310;
import net.minecraft.class_437;

/** Mojang-named view of the client: the instance, the open screen and setScreen. */
public abstract class Minecraft {
    /** The open screen, kept equal to class_310.field_1755. */
    public class_437 screen;

    public static Minecraft getInstance() {
        return class_310.method_1551();
    }

    public void setScreen(class_437 screen) {
        ((class_310) this).method_1507(screen);
    }
}
