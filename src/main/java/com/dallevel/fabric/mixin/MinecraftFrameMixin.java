package com.dallevel.fabric.mixin;

import com.dallevel.fabric.CBDFabric;

import net.minecraft.class_310;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Notifies the mod at the end of each client run tick, i.e. after a complete frame.
 */
@Mixin(class_310.class)
public class MinecraftFrameMixin {

    /**
     * TAIL injection runs after the whole runTick body, so the callback sees a finished frame
     * whether or not the level was rendered.
     */
    @Inject(method = "runTick(Z)V", at = @At("TAIL"))
    private void cbd$onFrameRendered(boolean renderLevel, CallbackInfo ci) {
        CBDFabric.onFrameRendered();
    }
}
