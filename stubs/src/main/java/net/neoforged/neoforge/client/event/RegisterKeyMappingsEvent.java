// Stand-in for NeoForge's RegisterKeyMappingsEvent (mod bus).
package net.neoforged.neoforge.client.event;

import java.util.Arrays;

import net.minecraft.class_304;
import net.minecraft.class_315;
import net.minecraft.client.KeyMapping;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

/** Posted once on each mod bus so mods add their key mappings to the options. */
public class RegisterKeyMappingsEvent extends Event implements IModBusEvent {

    private final class_315 options;

    /** An event adding to these options. */
    public RegisterKeyMappingsEvent(class_315 options) {
        this.options = options;
    }

    /** Appends the mapping to the options' key list ({@code field_1839}). */
    public void register(KeyMapping key) {
        class_304[] keys = Arrays.copyOf(options.field_1839, options.field_1839.length + 1);
        keys[keys.length - 1] = key;
        options.field_1839 = keys;
    }
}
