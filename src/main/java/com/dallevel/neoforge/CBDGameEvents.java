/*
 * Forwards NeoForge client game-bus events to CBDClient and StatusBadge at tick start, tick end,
 * frame end and after the HUD draws. The tick-end handler also turns presses of the open-screen
 * key into the config screen.
 */
package com.dallevel.neoforge;

import com.dallevel.client.CBDClient;
import com.dallevel.client.StatusBadge;
import com.dallevel.client.screens.CBDConfigScreen;

import net.minecraft.client.Minecraft;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;

/** NeoForge game-bus events for CBD. */
public final class CBDGameEvents {

    private CBDGameEvents() {}

    @SubscribeEvent
    public static void onClientTickPre(ClientTickEvent.Pre event) {
        CBDClient.onClientTick();
    }

    @SubscribeEvent
    public static void onClientTickPost(ClientTickEvent.Post event) {
        CBDClient.onClientTickEnd();
        // Every queued press is drained here so none carry into later ticks; the config screen
        // opens only if no other screen is showing, and it gets no parent.
        while (CBDKeyBinds.OPEN_SCREEN.consumeClick()) {
            Minecraft mc = Minecraft.getInstance();
            if (mc.screen == null) {
                mc.setScreen(new CBDConfigScreen(null));
            }
        }
    }

    @SubscribeEvent
    public static void onRenderFrameEnd(RenderFrameEvent.Post event) {
        CBDClient.onFrameRendered();
    }

    @SubscribeEvent
    public static void onRenderGui(RenderGuiEvent.Post event) {
        StatusBadge.render(event.getGuiGraphics());
    }
}
