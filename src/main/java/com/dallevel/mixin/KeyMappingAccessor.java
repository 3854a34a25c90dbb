package com.dallevel.mixin;

import net.minecraft.class_304;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Read and write access to a key mapping's click count, so presses that do not
 * come from a physical key can still be counted.
 */
@Mixin(class_304.class)
public interface KeyMappingAccessor {

    /**
     * Presses are counted through this field, so incrementing it registers a press without a
     * physical key.
     */
    @Accessor("clickCount")
    int cbd$getClickCount();

    /**
     * Writing it directly bypasses any checks a real key event would run.
     */
    @Accessor("clickCount")
    void cbd$setClickCount(int clickCount);
}
