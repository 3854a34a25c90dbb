// Stand-in for Fabric API's HudRenderCallback (drawn after the vanilla HUD).
package net.fabricmc.fabric.api.client.rendering.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.class_332;

/** HUD render listener, called each frame after the vanilla HUD. */
@FunctionalInterface
public interface HudRenderCallback {

    /** The HUD render event. */
    Event<HudRenderCallback> EVENT = new Event<>(ls -> (ctx, tickDelta) -> ls.forEach(l -> l.onHudRender(ctx, tickDelta)));

    /** Draws with the frame's draw context. */
    void onHudRender(class_332 drawContext, float tickDelta);
}
