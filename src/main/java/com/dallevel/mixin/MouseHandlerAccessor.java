package com.dallevel.mixin;

import net.minecraft.class_312;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

/**
 * Access to the cursor position and the mouse handler's GLFW callbacks, so
 * remote input can be fed in as if it came from the window itself.
 */
@Mixin(class_312.class)
public interface MouseHandlerAccessor {

    /**
     * Setting the stored position alone does not fire the move handling; that needs onMove.
     */
    @Accessor("xpos")
    void cbd$setXpos(double xpos);

    @Accessor("ypos")
    void cbd$setYpos(double ypos);

    /**
     * Button, action and modifiers use GLFW constants, as a native callback would.
     */
    @Invoker("onPress")
    void cbd$onPress(long window, int button, int action, int modifiers);

    /**
     * Coordinates are in window pixels, like the native cursor callback.
     */
    @Invoker("onMove")
    void cbd$onMove(long window, double x, double y);

    @Invoker("onScroll")
    void cbd$onScroll(long window, double xOffset, double yOffset);
}
