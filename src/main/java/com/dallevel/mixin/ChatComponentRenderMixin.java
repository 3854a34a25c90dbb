package com.dallevel.mixin;

import com.dallevel.client.ChatBridge;

import net.minecraft.class_332;
import net.minecraft.class_338;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Hides the chat HUD while {@link ChatBridge} asks for it, except when the
 * chat is focused and taking input.
 */
@Mixin(class_338.class)
public class ChatComponentRenderMixin {

    @Inject(method = "render", at = @At("HEAD"), cancellable = true)
    private void cbd$hideWhileRemotePlaying(class_332 graphics, int tickCount,
                                            int mouseX, int mouseY, boolean focused,
                                            CallbackInfo ci) {
        // While focused the chat must stay visible so typed input can be seen.
        if (focused) {
            return;
        }
        if (ChatBridge.shouldHideVanillaChat()) {
            // Cancelling at the head skips the whole chat render for this frame.
            ci.cancel();
        }
    }
}
