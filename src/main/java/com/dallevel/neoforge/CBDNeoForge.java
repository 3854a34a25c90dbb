/*
 * Client-only NeoForge entrypoint. The constructor installs the NeoForge platform and initialises
 * CBDClient, then wires key registration on the mod bus and the mods-list config screen factory.
 * It also registers the static game-bus handlers and adds a JVM shutdown hook that calls
 * CBDClient.shutdown.
 */
package com.dallevel.neoforge;

import com.dallevel.CBD;
import com.dallevel.client.CBDClient;
import com.dallevel.client.screens.CBDConfigScreen;
import com.dallevel.platform.Platform;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.common.NeoForge;

/** NeoForge mod entrypoint. */
@Mod(value = CBD.MOD_ID, dist = Dist.CLIENT)
public final class CBDNeoForge {

    public CBDNeoForge(ModContainer container, IEventBus modBus) {
        Platform.set(new NeoForgePlatform(container));
        CBDClient.init();

        modBus.addListener(CBDKeyBinds::register);
        container.registerExtensionPoint(
                IConfigScreenFactory.class,
                (mc, parent) -> new CBDConfigScreen(parent));

        NeoForge.EVENT_BUS.register(CBDGameEvents.class);
        // The hook runs on its own named thread when the JVM exits, not on the client thread.
        Runtime.getRuntime().addShutdownHook(new Thread(CBDClient::shutdown, "CBD-shutdown"));
    }
}
