package com.dallevel.fabric;

import com.dallevel.CBD;
import com.dallevel.platform.CBDPlatform;

import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;

/**
 * The platform binding under Fabric, answering from Fabric Loader.
 */
public final class FabricPlatform implements CBDPlatform {

    @Override
    public String loaderName() {
        return "Fabric";
    }

    @Override
    public String modVersion() {
        return FabricLoader.getInstance().getModContainer(CBD.MOD_ID)
                .map(container -> container.getMetadata().getVersion().getFriendlyString())
                .orElse("unknown");
    }

    @Override
    public Path configDir() {
        return FabricLoader.getInstance().getConfigDir();
    }

    @Override
    public boolean isModLoaded(String modId) {
        return FabricLoader.getInstance().isModLoaded(modId);
    }

    @Override
    public boolean isDevelopment() {
        return FabricLoader.getInstance().isDevelopmentEnvironment();
    }
}
