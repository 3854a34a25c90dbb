// Stand-in for Fabric API's KeyBindingHelper.
package net.fabricmc.fabric.api.client.keybinding.v1;

import java.util.Arrays;

import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_315;

/** Registers mod key bindings with the game options. */
public final class KeyBindingHelper {

    private KeyBindingHelper() {}

    /** Appends the binding to the client options' key list ({@code field_1839}) and returns it. */
    public static class_304 registerKeyBinding(class_304 binding) {
        class_315 options = class_310.method_1551().field_1690;
        // Duplicates are appended here; Fabric API throws on them.
        class_304[] keys = Arrays.copyOf(options.field_1839, options.field_1839.length + 1);
        keys[keys.length - 1] = binding;
        options.field_1839 = keys;
        return binding;
    }
}
