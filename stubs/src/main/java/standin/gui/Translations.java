// Stand-in for Minecraft 1.21.1's language table (en_us), read from assets/*/lang/en_us.json on the classpath.
package standin.gui;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.LoggerFactory;

/**
 * English translations: the host's vanilla key-binding names built in, then every
 * {@code assets/minecraft/lang/en_us.json} and {@code assets/cbd/lang/en_us.json} on the classpath.
 */
public final class Translations {
    private static final String[] VANILLA = {"key.attack", "Attack/Destroy", "key.use", "Use Item/Place Block",
        "key.forward", "Walk Forwards", "key.back", "Walk Backwards", "key.left", "Strafe Left",
        "key.right", "Strafe Right", "key.jump", "Jump", "key.sneak", "Sneak", "key.sprint", "Sprint",
        "key.drop", "Drop Selected Item", "key.inventory", "Open/Close Inventory", "key.chat", "Open Chat",
        "key.command", "Open Command", "key.playerlist", "List Players", "key.pickItem", "Pick Block",
        "key.swapOffhand", "Swap Item With Offhand", "key.screenshot", "Take Screenshot",
        "key.togglePerspective", "Toggle Perspective", "key.fullscreen", "Toggle Fullscreen",
        "key.categories.movement", "Movement", "key.categories.gameplay", "Gameplay",
        "key.categories.inventory", "Inventory", "key.categories.multiplayer", "Multiplayer",
        "key.categories.misc", "Miscellaneous"};

    private static volatile Map<String, String> table;

    private Translations() {
    }

    /** The English text for {@code key} ("key.hotbar.N" is "Hotbar Slot N"), else the key itself. */
    public static String get(String key) {
        String value = table().get(key);
        // Hotbar names are built from the key here; in Minecraft they are ordinary entries of
        // en_us.json.
        if (value == null && key.startsWith("key.hotbar.")) {
            return "Hotbar Slot " + key.substring(11);
        }
        return value == null ? key : value;
    }

    private static Map<String, String> table() {
        Map<String, String> current = table;
        if (current != null) {
            return current;
        }
        current = new HashMap<>();
        for (int i = 0; i < VANILLA.length; i += 2) {
            current.put(VANILLA[i], VANILLA[i + 1]);
        }
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        // Only the minecraft and cbd namespaces are read, and only en_us, whereas Minecraft loads
        // the selected language's file from every namespace of the loaded resource packs.
        for (String namespace : new String[] {"minecraft", "cbd"}) {
            try {
                String path = "assets/" + namespace + "/lang/en_us.json";
                for (URL url : Collections.list((loader != null ? loader : Translations.class.getClassLoader())
                        .getResources(path))) {
                    try (Reader in = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                        for (Map.Entry<String, JsonElement> e : JsonParser.parseReader(in).getAsJsonObject().entrySet()) {
                            current.put(e.getKey(), e.getValue().getAsString());
                        }
                    }
                }
            } catch (Exception e) {
                LoggerFactory.getLogger("Minecraft").warn("Could not read {} translations", namespace, e);
            }
        }
        table = current;
        return current;
    }
}
