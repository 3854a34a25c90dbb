// Stand-in for Mojang-named KeyMapping as NeoForge patches it (the same object as intermediary class_304).
package net.minecraft.client;

import net.minecraft.class_304;
import net.minecraft.class_3675;
import net.neoforged.neoforge.client.settings.IKeyConflictContext;

/** A key binding with NeoForge's conflict-context constructor. */
public class KeyMapping extends class_304 {

    /** A mapping named {@code name} bound to {@code code} of {@code type} in {@code category}. */
    public KeyMapping(String name, IKeyConflictContext context, class_3675.class_307 type, int code, String category) {
        // The conflict context is dropped here; NeoForge keeps it on the mapping.
        super(name, type, code, category);
    }

    /** Consumes one counted press; false when none is left. */
    public boolean consumeClick() {
        return method_1436();
    }
}
