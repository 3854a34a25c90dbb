// Stand-in for NeoForge's RenderGuiEvent (game bus).
package net.neoforged.neoforge.client.event;

import net.minecraft.class_332;
import net.neoforged.bus.api.Event;

/** Fired around the HUD render. */
public abstract class RenderGuiEvent extends Event {

    private final class_332 guiGraphics;

    protected RenderGuiEvent(class_332 guiGraphics) {
        this.guiGraphics = guiGraphics;
    }

    public class_332 getGuiGraphics() {
        return guiGraphics;
    }

    /** After the vanilla HUD is drawn. */
    public static class Post extends RenderGuiEvent {
        public Post(class_332 guiGraphics) {
            super(guiGraphics);
        }
    }
}
