// Stand-in for FML's client launch (mods from META-INF/neoforge.mods.toml, their mixin configs, @Mod construction,
// mod-bus events), for NeoForge's hooks posting game-bus events, and for the Mods list "Config" button.
package standin.neoforge;

import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystemAlreadyExistsException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.minecraft.class_310;
import net.minecraft.class_433;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.common.NeoForge;

import org.slf4j.LoggerFactory;

import standin.fabric.FabricMain;
import standin.host.HostEvents;
import standin.mixin.Mixins;

/** Starts the stand-in game with its mods loaded the NeoForge way. */
public final class NeoForgeMain {

    /**
     * Matches only section headers and single-line key = "double-quoted" entries, so unquoted
     * values, single-quoted or multi-line strings and inline tables are skipped, unlike FML, which
     * parses the file as full TOML.
     */
    private static final Pattern ENTRY = Pattern.compile("(?m)^\\s*(?:(\\[.*])|(\\w+)\\s*=\\s*\"([^\"]*)\")");
    private static final Map<ModContainer, URI> MODS = new LinkedHashMap<>();

    private NeoForgeMain() {}

    /** Runs the game until its window closes. */
    public static void main(String[] args) throws InterruptedException {
        FabricMain.run(NeoForgeMain::launch);
    }

    /** Starts the "Render thread" and returns the client once the mods are constructed; the loop keeps running. */
    public static class_310 launch() {
        return FabricMain.startRenderThread("NeoForge", NeoForgeMain::readMods, NeoForgeMain::init);
    }

    /** Tiny line-based read of each mods.toml: [[mods]] modId/version, [[mixins]] config. */
    private static void readMods() {
        // The real bus logs through log4j-api; without log4j-core its simple logger avoids a StatusLogger error.
        System.setProperty("log4j2.loggerContextFactory",
                "org.apache.logging.log4j.simple.SimpleLoggerContextFactory");
        List<String> names = new ArrayList<>();
        List<String> mixins = new ArrayList<>();
        try {
            for (URL url : Collections.list(NeoForgeMain.class.getClassLoader()
                    .getResources("META-INF/neoforge.mods.toml"))) {
                Map<String, String> mod = new LinkedHashMap<>();
                String section = "";
                Matcher m = ENTRY.matcher(new String(url.openStream().readAllBytes(), StandardCharsets.UTF_8));
                while (m.find()) {
                    if (m.group(1) != null) {
                        section = m.group(1).strip();
                    } else if (section.equals("[[mixins]]") && m.group(2).equals("config")) {
                        mixins.add(m.group(3));
                    } else if (section.equals("[[mods]]")) {
                        // Every [[mods]] table in a file feeds this one map and the first value of
                        // each key is kept, so a second mod in the same file is folded into the
                        // first; FML makes one mod per [[mods]] table.
                        mod.putIfAbsent(m.group(2), m.group(3));
                    }
                }
                ModContainer container = new ModContainer(mod.get("modId"), mod.get("version"));
                ModList.get().add(container);
                MODS.put(container, url.toURI());
                names.add(container.toString());
            }
        } catch (Exception e) {
            throw new IllegalStateException("Cannot read neoforge.mods.toml", e);
        }
        LoggerFactory.getLogger("NeoForge").info("Loading NeoForge stand-in: mods {}", names);
        mixins.forEach(Mixins::register);
    }

    private static void init(class_310 client) {
        List<IEventBus> modBuses = new ArrayList<>();
        MODS.forEach((container, uri) -> {
            IEventBus modBus = BusBuilder.builder().markerType(IModBusEvent.class).build();
            try {
                // Only a public constructor taking (ModContainer, IEventBus) in that order is
                // accepted, where FML also accepts other orders and subsets of its injectable
                // parameter types.
                findModClass(container.getModId(), uri).getConstructor(ModContainer.class, IEventBus.class)
                        .newInstance(container, modBus);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot construct mod " + container.getModId(), e);
            }
            modBuses.add(modBus);
            // The pause menu's Mod options button stands for the Mods list's Config button.
            container.getCustomExtension(IConfigScreenFactory.class).ifPresent(factory ->
                    class_433.MOD_OPTIONS.put(container.getModId(), factory::createScreen));
        });
        modBuses.forEach(bus -> bus.post(new RegisterKeyMappingsEvent(client.field_1690)));
        HostEvents.TICK_START.add(c -> NeoForge.EVENT_BUS.post(new ClientTickEvent.Pre()));
        HostEvents.TICK_END.add(c -> NeoForge.EVENT_BUS.post(new ClientTickEvent.Post()));
        HostEvents.FRAME_END.add(c -> NeoForge.EVENT_BUS.post(new RenderFrameEvent.Post()));
        HostEvents.HUD.add((ctx, delta) -> NeoForge.EVENT_BUS.post(new RenderGuiEvent.Post(ctx)));
    }

    /** Scans the directory or jar holding the mods.toml for the client's class annotated {@code @Mod(modId)}. */
    private static Class<?> findModClass(String modId, URI toml) {
        try {
            if (toml.getScheme().equals("jar")) {
                try {
                    FileSystems.newFileSystem(toml, Map.of());
                } catch (FileSystemAlreadyExistsException alreadyOpen) {
                    // fine
                }
            }
            Path root = Path.of(toml).getParent().getParent();
            try (Stream<Path> files = Files.walk(root)) {
                for (Path p : (Iterable<Path>) files::iterator) {
                    String file = root.relativize(p).toString();
                    if (!file.endsWith(".class") || !new String(Files.readAllBytes(p), StandardCharsets.ISO_8859_1)
                            .contains("Lnet/neoforged/fml/common/Mod;")) {
                        continue;
                    }
                    Class<?> type = Class.forName(file.substring(0, file.length() - 6).replace('/', '.'), false,
                            NeoForgeMain.class.getClassLoader());
                    Mod mod = type.getAnnotation(Mod.class);
                    if (mod != null && mod.value().equals(modId)
                            && (mod.dist().length == 0 || List.of(mod.dist()).contains(Dist.CLIENT))) {
                        return type;
                    }
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("Cannot scan mod " + modId, e);
        }
        throw new IllegalStateException("No @Mod class for " + modId);
    }
}
