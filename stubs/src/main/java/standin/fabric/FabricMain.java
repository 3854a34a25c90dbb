// Stand-in for Fabric Loader's client launch: reads fabric.mod.json from the classpath, registers the mods' mixin
// configs, calls their client entrypoints and runs the game loop; Fabric API's event hooks are wired to the host.
package standin.fabric;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.Consumer;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_310;

import org.slf4j.LoggerFactory;

import standin.host.HostEvents;
import standin.mixin.Mixins;

/** Starts the stand-in game with its mods loaded the Fabric way. */
public final class FabricMain {

    private static final List<JsonObject> MODS = new ArrayList<>();
    private static volatile Thread renderThread;

    private FabricMain() {}

    /** Runs the game until its window closes. */
    public static void main(String[] args) throws InterruptedException {
        run(FabricMain::launch);
    }

    /** Starts the "Render thread" and returns the client once the mods are initialized; the loop keeps running. */
    public static class_310 launch() {
        return startRenderThread("Fabric", FabricMain::readMods, FabricMain::init);
    }

    /** Shared by both launchers' main: launches, waits for the loop to end, exits. */
    public static void run(Runnable launch) throws InterruptedException {
        launch.run();
        renderThread.join();
        System.exit(0);
    }

    /**
     * Shared by both launchers: on a new "Render thread" runs {@code discover} (mods, mixin configs), creates the
     * client, runs {@code init} (mod init), releases the caller, then runs the game loop.
     */
    public static class_310 startRenderThread(String loader, Runnable discover, Consumer<class_310> init) {
        class_310[] client = new class_310[1];
        Throwable[] failure = new Throwable[1];
        CountDownLatch ready = new CountDownLatch(1);
        renderThread = new Thread(() -> {
            try {
                discover.run();
                client[0] = class_310.create();
                init.accept(client[0]);
            } catch (Throwable t) {
                failure[0] = t;
                return;
            } finally {
                ready.countDown();
            }
            client[0].runLoop();
        }, "Render thread");
        renderThread.start();
        try {
            ready.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        if (client[0] == null || failure[0] != null) {
            throw new IllegalStateException(loader + " stand-in failed to start", failure[0]);
        }
        return client[0];
    }

    private static void readMods() {
        List<String> names = new ArrayList<>();
        try {
            for (URL url : Collections.list(FabricMain.class.getClassLoader().getResources("fabric.mod.json"))) {
                try (var in = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                    JsonObject mod = JsonParser.parseReader(in).getAsJsonObject();
                    MODS.add(mod);
                    names.add(FabricLoader.getInstance().addMod(mod.get("id").getAsString(),
                            mod.get("version").getAsString()).toString());
                }
            }
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        LoggerFactory.getLogger("Fabric").info("Loading Fabric stand-in: mods {}", names);
        for (JsonObject mod : MODS) {
            for (JsonElement m : mod.has("mixins") ? mod.getAsJsonArray("mixins") : List.<JsonElement>of()) {
                // An object entry's "environment" is not read, so every listed config registers;
                // Fabric Loader skips configs meant for the other side.
                Mixins.register(m.isJsonObject() ? m.getAsJsonObject().get("config").getAsString() : m.getAsString());
            }
        }
    }

    private static void init(class_310 client) {
        HostEvents.TICK_START.add(c -> ClientTickEvents.START_CLIENT_TICK.invoker().onStartTick(c));
        HostEvents.TICK_END.add(c -> ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(c));
        HostEvents.HUD.add((ctx, delta) -> HudRenderCallback.EVENT.invoker().onHudRender(ctx, delta));
        HostEvents.STOPPING.add(c -> ClientLifecycleEvents.CLIENT_STOPPING.invoker().onClientStopping(c));
        for (JsonObject mod : MODS) {
            JsonObject entrypoints = mod.getAsJsonObject("entrypoints");
            if (entrypoints == null || !entrypoints.has("client")) {
                continue;
            }
            // Only "client" entrypoints run, and an object entry's "adapter" is ignored; Fabric
            // Loader runs "main" entrypoints first.
            for (JsonElement e : entrypoints.getAsJsonArray("client")) {
                String cls = e.isJsonObject() ? e.getAsJsonObject().get("value").getAsString() : e.getAsString();
                try {
                    ((ClientModInitializer) Class.forName(cls).getConstructor().newInstance()).onInitializeClient();
                } catch (ReflectiveOperationException ex) {
                    throw new IllegalStateException("Cannot run entrypoint " + cls, ex);
                }
            }
        }
    }
}
