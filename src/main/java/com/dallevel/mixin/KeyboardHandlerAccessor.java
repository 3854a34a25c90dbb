package com.dallevel.mixin;

import net.minecraft.class_309;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/**
 * Invokers for the keyboard handler's GLFW key and char callbacks, so the
 * bridge can feed input as if the native callback had fired.
 */
@Mixin(class_309.class)
public interface KeyboardHandlerAccessor {

    /**
     * The window handle should match the game window, or the handler may ignore the event.
     */
    @Invoker("keyPress")
    void cbd$keyPress(long window, int key, int scancode, int action, int modifiers);

    @Invoker("charTyped")
    void cbd$charTyped(long window, int codepoint, int modifiers);
}
