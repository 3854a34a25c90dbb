/*
 * Defines the key mapping that opens the config screen, bound in the in-game conflict context so
 * it only clashes with other in-game keys. It is registered through NeoForge's key-mapping event
 * on the mod bus.
 */
package com.dallevel.neoforge;

import com.dallevel.input.KeyMappings;
import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.settings.KeyConflictContext;

import org.lwjgl.glfw.GLFW;

/** In-game key bindings. */
public final class CBDKeyBinds {

    /**
     * Bound by default to F6; players can rebind it in the controls menu.
     */
    public static final KeyMapping OPEN_SCREEN = new KeyMapping(
            "key.cbd.open",
            KeyConflictContext.IN_GAME,
            InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_F6,
            "key.categories.cbd");

    private CBDKeyBinds() {}

    public static void register(RegisterKeyMappingsEvent event) {
        event.register(OPEN_SCREEN);
        // The KeyMappings cache is cleared only after OPEN_SCREEN is registered, so anything it
        // rebuilds can include this mapping.
        KeyMappings.invalidateCache();
    }
}
