// Stand-in for Minecraft 1.21.1's GameMenuScreen (class_433, Mojang "PauseScreen").
package net.minecraft;

import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.function.BiFunction;

/**
 * The pause menu, "Game Menu": a Back to Game button and, for each entry of {@link #MOD_OPTIONS},
 * a "Mod options" button opening that mod's config screen with this menu as its parent.
 */
public class class_433 extends class_437 {
    /** Config-screen factories by mod id, (client, parent) -> screen; the loader stand-in fills it. */
    public static final Map<String, BiFunction<class_310, class_437, class_437>> MOD_OPTIONS =
            new ConcurrentSkipListMap<>();

    private final boolean showMenu;

    public class_433(boolean showMenu) {
        super(class_2561.method_43470("Game Menu"));
        this.showMenu = showMenu;
    }

    @Override
    protected void method_25426() {
        if (!showMenu) {
            return;
        }
        // Vanilla's menu also has Options, Advancements, Statistics and quit buttons. This one has
        // only Back to Game and the mod entries.
        int x = field_22789 / 2 - 102;
        int y = field_22790 / 4 + 8;
        method_37063(class_4185.method_46430(class_2561.method_43470("Back to Game"),
                button -> field_22787.method_1507(null)).method_46434(x, y, 204, 20).method_46431());
        for (BiFunction<class_310, class_437, class_437> factory : MOD_OPTIONS.values()) {
            y += 24;
            method_37063(class_4185.method_46430(class_2561.method_43470("Mod options"),
                    button -> field_22787.method_1507(factory.apply(field_22787, this)))
                    .method_46434(x, y, 204, 20).method_46431());
        }
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        context.method_25300(field_22793, title.getString(), field_22789 / 2, 40, 0xFFFFFFFF);
        super.method_25394(context, mouseX, mouseY, delta);
    }
}
