package com.dallevel.mixin;

import com.dallevel.client.ChatBridge;

import net.minecraft.class_2561;
import net.minecraft.class_338;
import net.minecraft.class_7469;
import net.minecraft.class_7591;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Hands every line added to the chat HUD to {@link ChatBridge}, so the phone sees the same chat.
 */
@Mixin(class_338.class)
public class ChatComponentAddMessageMixin {

    /**
     * The three-argument addMessage is the one every chat line passes through.
     */
    @Inject(method = "addMessage(Lnet/minecraft/network/chat/Component;Lnet/minecraft/network/chat/MessageSignature;Lnet/minecraft/client/GuiMessageTag;)V",
            at = @At("HEAD"))
    private void cbd$forwardToPhone(class_2561 message, class_7469 signature, class_7591 tag,
                                    CallbackInfo ci) {
        ChatBridge.onMessage(message);
    }
}
