// Stand-in for NeoForge's IConfigScreenFactory extension point (the Mods list "Config" button).
package net.neoforged.neoforge.client.gui;

import net.minecraft.class_437;
import net.minecraft.client.Minecraft;

/** Makes a mod's config screen. */
@FunctionalInterface
public interface IConfigScreenFactory {
    /** The config screen, returning to {@code parent} when closed. */
    class_437 createScreen(Minecraft mc, class_437 parent);
}
