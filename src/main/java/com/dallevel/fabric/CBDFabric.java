package com.dallevel.fabric;

import com.dallevel.client.CBDClient;
import com.dallevel.client.StatusBadge;
import com.dallevel.client.screens.CBDConfigScreen;
import com.dallevel.input.KeyMappings;
import com.dallevel.platform.Platform;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_3675;

import org.lwjgl.glfw.GLFW;

/**
 * Fabric client entrypoint. It installs the Fabric platform binding, initializes the client and
 * registers the open-config key binding, the tick hooks, the HUD badge and the shutdown hook.
 */
public final class CBDFabric implements ClientModInitializer {

    /**
     * Registered with KeyBindingHelper during init; F6 is the default key and the strings are
     * translation keys for the name and category.
     */
    public static final class_304 OPEN_SCREEN =
            new class_304("key.cbd.open", class_3675.class_307.field_1668, GLFW.GLFW_KEY_F6, "key.categories.cbd");

    @Override
    public void onInitializeClient() {
        // The platform binding must be set before CBDClient.init, since init may read loader,
        // version or config directory through Platform.
        Platform.set(new FabricPlatform());
        CBDClient.init();

        KeyBindingHelper.registerKeyBinding(OPEN_SCREEN);

        // Clear cached key binding lookups.
        KeyMappings.invalidateCache();

        // Run the client tick pipeline at the start and end of each client tick.
        ClientTickEvents.START_CLIENT_TICK.register(client -> CBDClient.onClientTick());
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            CBDClient.onClientTickEnd();
            // Detect keyboard presses for the open-config shortcut.
            while (OPEN_SCREEN.method_1436()) {
                // The config screen opens only when no other screen is showing, so the shortcut
                // never replaces an open menu.
                if (client.field_1755 == null) {
                    client.method_1507(new CBDConfigScreen(null));
                }
            }
        });

        // Draw the status badge in the HUD.
        HudRenderCallback.EVENT.register((graphics, tickDelta) -> StatusBadge.render(graphics));

        // Runs CBDClient.shutdown while the client is stopping, before the process exits.
        ClientLifecycleEvents.CLIENT_STOPPING.register(client -> CBDClient.shutdown());
    }

    /** Called by {@link com.dallevel.fabric.mixin.MinecraftFrameMixin} after each complete frame. */
    public static void onFrameRendered() {
        // The client instance can be absent early in startup, so frame callbacks are skipped until
        // it exists.
        if (class_310.method_1551() != null) {
            CBDClient.onFrameRendered();
        }
    }
}
