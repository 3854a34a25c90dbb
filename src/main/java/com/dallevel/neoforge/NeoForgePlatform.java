package com.dallevel.neoforge;

import com.dallevel.platform.CBDPlatform;

import java.nio.file.Path;

import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.fml.loading.FMLPaths;

/**
 * The platform binding under NeoForge, answering from FML and the mod's own container.
 */
public final class NeoForgePlatform implements CBDPlatform {

    private final ModContainer container;

    public NeoForgePlatform(ModContainer container) {
        this.container = container;
    }

    @Override
    public String loaderName() {
        return "NeoForge";
    }

    @Override
    public String modVersion() {
        return container.getModInfo().getVersion().toString();
    }

    @Override
    public Path configDir() {
        return FMLPaths.CONFIGDIR.get();
    }

    @Override
    public boolean isModLoaded(String modId) {
        return ModList.get().isLoaded(modId);
    }

    @Override
    public boolean isDevelopment() {
        return !FMLEnvironment.production;
    }
}
