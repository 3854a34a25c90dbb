package com.dallevel.mixin;

import net.minecraft.class_4184;
import net.minecraft.class_757;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/** 
 * Lets a screen point be projected into the world with the fov that
 * the world was actually drawn with.
 */
@Mixin(class_757.class)
public interface GameRendererAccessor {

    /**
     * Passing true applies the player's fov setting, matching how the world is drawn.
     */
    @Invoker("getFov")
    double cbd$getFov(class_4184 camera, float partialTick, boolean useFovSetting);
}
