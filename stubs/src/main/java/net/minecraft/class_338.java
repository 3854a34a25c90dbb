// Stand-in for Minecraft 1.21.1's ChatHud (class_338, Mojang "ChatComponent").
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.LoggerFactory;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import standin.mixin.Mixins;

/**
 * The chat HUD. Every line passes the three-argument addMessage (HEAD injection), is kept (last 100)
 * and logged as "[CHAT] ..."; render (HEAD injection, cancellable) draws the newest 10 lines
 * bottom-left over a dark fill.
 */
public class class_338 {
    private static final String OWNER = "net/minecraft/class_338";

    private final class_310 client;
    private final List<class_2561> lines = new ArrayList<>();

    public class_338(class_310 client) {
        this.client = client;
    }

    /** addMessage(text). */
    public void method_1812(class_2561 text) {
        method_44811(text, null, null);
    }

    /** addMessage(text, signature, indicator). */
    public void method_44811(class_2561 text, class_7469 signature, class_7591 indicator) {
        Mixins.inject(this, OWNER,
                "method_44811(Lnet/minecraft/class_2561;Lnet/minecraft/class_7469;Lnet/minecraft/class_7591;)V",
                "HEAD", text, signature, indicator);
        synchronized (lines) {
            lines.add(text);
            if (lines.size() > 100) {
                lines.remove(0);
            }
        }
        LoggerFactory.getLogger("Minecraft").info("[CHAT] {}", text.getString());
    }

    /** render(context, tick, mouseX, mouseY, focused). */
    public void method_1805(class_332 context, int tick, int mouseX, int mouseY, boolean focused) {
        CallbackInfo ci = Mixins.inject(this, OWNER, "method_1805(Lnet/minecraft/class_332;IIIZ)V", "HEAD",
                context, tick, mouseX, mouseY, focused);
        List<class_2561> shown = messages();
        // This always shows the newest 10 lines. Vanilla shows more while chat is open and fades
        // old lines while it is closed.
        shown = shown.subList(Math.max(0, shown.size() - 10), shown.size());
        if ((ci != null && ci.isCancelled()) || shown.isEmpty()) {
            return;
        }
        class_1041 window = client == null ? null : client.method_22683();
        int top = (window == null ? 240 : window.method_4502()) - 40 - shown.size() * 9;
        context.method_25294(0, top - 1, 324, top + shown.size() * 9 + 1, focused ? 0xA0000000 : 0x80000000);
        for (int i = 0; i < shown.size(); i++) {
            context.method_25303(null, shown.get(i).getString(), 2, top + i * 9, 0xFFFFFFFF);
        }
    }

    /** The kept lines, oldest first. */
    public List<class_2561> messages() {
        synchronized (lines) {
            return new ArrayList<>(lines);
        }
    }
}
