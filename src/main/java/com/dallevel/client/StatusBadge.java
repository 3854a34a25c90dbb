package com.dallevel.client;

import com.dallevel.config.ConfigManager;
import com.dallevel.net.CBDServer;
import com.dallevel.net.SessionManager;
import com.dallevel.video.VideoStreamer;

import net.minecraft.class_310;
import net.minecraft.class_332;

/**
 * The small in-game corner badge: the server address while no device is
 * connected, otherwise the device count, FPS and worst round-trip time.
 */
public final class StatusBadge {
    private static final int MARGIN = 4;
    private static final int TEXT_COLOUR = 0xFF7CFF4A;
    private static final int DIM_COLOUR = 0xFF9AA0A6;
    private static final int BACKGROUND = 0x90000000;

    private StatusBadge() {
    }

    /** Draws the badge in the top-right corner when enabled and the server is running. */
    public static void render(class_332 graphics) {
        if (!ConfigManager.settings().showStatusBadge || !CBDServer.isRunning()) {
            return;
        }
        class_310 mc = class_310.method_1551();
        int clients = SessionManager.authenticatedCount();
        // With no devices the badge shows the address to connect to; otherwise live stats.
        String line = clients == 0
                ? "CBD ready - " + CBDServer.url()
                : String.format("CBD %d device%s - %.0f fps - %d ms",
                        clients, clients == 1 ? "" : "s", VideoStreamer.fps(),
                        Math.round(SessionManager.worstRoundTripMillis()));

        int width = mc.field_1772.method_1727(line);
        // Right-aligns the text, leaving the margin plus room for the background padding.
        int x = mc.method_22683().method_4486() - width - MARGIN * 2 - 2;
        int y = MARGIN;
        // The background extends 3 px sideways and 2 px vertically beyond the text.
        graphics.method_25294(x - 3, y - 2, x + width + 3, y + mc.field_1772.field_2000 + 2, BACKGROUND);
        graphics.method_25303(mc.field_1772, line, x, y, clients == 0 ? DIM_COLOUR : TEXT_COLOUR);
    }
}
