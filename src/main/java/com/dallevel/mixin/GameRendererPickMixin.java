/*
 * Injects at the return of the game renderer's pick method and passes its partial tick to the
 * interaction code, so that code runs after vanilla's own pick has finished.
 */
package com.dallevel.mixin;

import com.dallevel.input.CBDInteraction;

import net.minecraft.class_757;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Runs after vanilla's pick and hands over to the interaction class.
 */
@Mixin(class_757.class)
public class GameRendererPickMixin {

    /**
     * Hooking RETURN rather than HEAD lets the interaction code see and replace whatever vanilla's
     * pick just produced.
     */
    @Inject(method = "pick(F)V", at = @At("RETURN"))
    private void cbd$retargetPickAtFinger(float partialTick, CallbackInfo ci) {
        CBDInteraction.afterVanillaPick(partialTick);
    }
}
