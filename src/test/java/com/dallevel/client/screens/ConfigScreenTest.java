/*
 * Drives CBDConfigScreen by calling its mouse and key handlers on the game thread, then checks the
 * result in the server's state, in the settings.json written under the game directory, and in the
 * strings and pixels of drawn frames. open() replaces the current screen with a new settings
 * screen and returns it. widget() finds a control by the start of its label, and click() presses
 * and releases at the control's centre in GUI coordinates. All tests share one game, and some
 * leave the server running or settings changed, so tests that depend on a state set it first, such
 * as stopping the server or starting it with PIN 1234. Frame checks go through nextFrame so the
 * drawn content follows the last change.
 */
package com.dallevel.client.screens;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dallevel.TestGame;
import com.dallevel.client.CBDClient;
import com.dallevel.config.ConfigManager;
import com.dallevel.net.CBDServer;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.class_276;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_342;
import net.minecraft.class_4286;
import net.minecraft.class_433;
import net.minecraft.class_437;
import net.minecraft.class_5676;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.lwjgl.BufferUtils;
import org.lwjgl.glfw.GLFW;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

/** The settings screen driven through its own widgets in the stand-in host. */
class ConfigScreenTest {

    /** Every checkbox's label and the settings.json field it saves. */
    static final Map<String, String> CHECKBOXES = Map.ofEntries(Map.entry("Require PIN", "requirePin"),
            Map.entry("Local network only", "lanOnly"), Map.entry("Network debug log", "debugLogging"),
            Map.entry("Adaptive quality", "adaptiveQuality"), Map.entry("Menu control bar on phone", "showGuiBar"),
            Map.entry("Snap when editing", "snapToGrid"), Map.entry("Phone debug readout", "showDebugOverlay"),
            Map.entry("Hide game chat when connected", "hideGameChat"), Map.entry("Tap video hotbar", "tapHotbarInVideo"),
            Map.entry("Show phone hotbar slots", "showHotbarTouchGuide"), Map.entry("Forward port (UPnP)", "upnpEnabled"));

    /**
     * Shared by every test; all widget and screen access goes through TestGame.onGame on the game
     * thread.
     */
    static class_310 client;

    @BeforeAll
    static void start() {
        client = TestGame.fabric();
    }

    @Test
    void startTakesTheNextFreePortAndReportsWhenAllTenAreInUse() throws IOException {
        // The configured port and the nine after it are in use, by these sockets or another program.
        List<ServerSocket> taken = new ArrayList<>(List.of(new ServerSocket(0)));
        // The operating system picks a free port, and the nine after it are then bound where
        // possible. A port that fails to bind belongs to another program, which still makes it
        // unusable for the server.
        int port = taken.get(0).getLocalPort();
        for (int p = port + 1; p < port + 10; p++) {
            try {
                taken.add(new ServerSocket(p));
            } catch (IOException inUse) {
                // Another program's: in use all the same.
            }
        }
        // Stops any server left by an earlier test and changes only the in-memory settings, which
        // the Start button uses.
        TestGame.onGame(() -> {
            CBDClient.stopServer();
            ConfigManager.settings().bindAddress = "127.0.0.1";
            ConfigManager.settings().port = port;
        });
        open(null);
        click("Start server");
        assertFalse(CBDServer.isRunning());
        // The error names the ten ports from the configured one, e.g. port 40000 gives "Ports
        // 40000-40009 are all in use".
        String error = "Last error: Ports " + port + "-" + (port + 9) + " are all in use";
        assertTrue(nextFrame().contains(error), error);

        // taken.get(1) is the first port after the configured one that this test holds, so once
        // closed it is the lowest free port in the range, and Start must take it.
        taken.get(1).close();
        click("Start server");
        assertEquals(taken.get(1).getLocalPort(), CBDServer.port());
        for (ServerSocket socket : taken) {
            socket.close();
        }
    }

    @Test
    void newPinReplacesThePin() {
        TestGame.onGame(() -> {
            // "none" can never match four digits, so a passing check proves New PIN wrote a fresh
            // PIN.
            ConfigManager.settings().pin = "none";
        });
        open(null);
        click("New PIN");
        // Read from the file to show the new PIN was saved, not only held in memory.
        String pin = settingsFile().get("pin").getAsString();
        assertTrue(pin.matches("\\d{4}"), pin);
        assertEquals(pin, ConfigManager.settings().pin);
    }

    @Test
    void revealShowsAddressPinAndQrThenHideMasksThem() throws Exception {
        // A running server gives the screen an address to show; hideAddress makes it open masked.
        TestGame.startServer();
        TestGame.onGame(() -> {
            ConfigManager.settings().hideAddress = true;
        });
        open(null);
        String url = CBDServer.url();
        List<String> hidden = nextFrame();
        assertTrue(hidden.contains("PIN: ****") && hidden.contains(url.replaceAll("[0-9A-Za-z]", "*")), hidden::toString);
        assertThrows(NotFoundException.class, this::decodeFrame);

        click("Reveal address & PIN");
        List<String> shown = nextFrame();
        assertTrue(shown.contains("PIN: 1234") && shown.contains(url), shown::toString);
        assertEquals(url, decodeFrame());
        // Revealing also clears hideAddress in the saved file.
        assertFalse(settingsFile().get("hideAddress").getAsBoolean());

        click("Hide address & PIN");
        List<String> masked = nextFrame();
        assertTrue(masked.contains("PIN: ****") && !masked.contains(url) && !masked.contains("PIN: 1234"), masked::toString);
        assertThrows(NotFoundException.class, this::decodeFrame);
    }

    @Test
    void fixFirewallWritesTheScriptAndOpensItsFolder() throws IOException {
        int port = TestGame.startServer();
        open(null);
        // The stand-in Util logs the folder it is asked to open.
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // Captures standard error only around the click and restores it in finally, so a failed
        // click does not leave the test JVM's error output redirected.
        PrintStream err = System.err;
        System.setErr(new PrintStream(log, true));
        try {
            click("Fix firewall");
        } finally {
            System.setErr(err);
        }
        // The script is written to config/cbd under the game directory and must name the running
        // server's port.
        Path folder = TestGame.gameDir.resolve("config/cbd");
        String script = Files.readString(folder.resolve("allow-cbd-through-firewall.bat"));
        assertTrue(script.contains("localport=" + port), script);
        assertTrue(log.toString().contains("Opening " + folder.toAbsolutePath() + " "), log::toString);
        // widget throws AssertionError when no label matches, so this asserts that the admin hint
        // appeared.
        widget("Run the .bat as admin");
    }

    @Test
    void everyCycleSliderAndCheckboxSavesItsSetting() {
        TestGame.onGame(CBDClient::stopServer);
        class_437 screen = open(null);
        // The file as it stood when the screen opened; each control's saved field must differ from
        // it after a click.
        JsonObject before = settingsFile();

        // One click advances the cycle button, and the saved value must equal String.valueOf of
        // the value it now shows.
        class_5676<?> interaction = (class_5676<?>) widget("Interaction: ");
        click(interaction);
        assertNotEquals(before.get("interactionModel"), settingsFile().get("interactionModel"));
        assertEquals(String.valueOf(interaction.getValue()), settingsFile().get("interactionModel").getAsString());

        class_5676<?> bind = (class_5676<?>) widget("On: ");
        click(bind);
        assertNotEquals(before.get("bindAddress"), settingsFile().get("bindAddress"));
        assertEquals(bind.getValue(), settingsFile().get("bindAddress").getAsString());

        // A quarter in from the panel's outer edge, clear of Done (on a 240 px high GUI it covers the
        // middle of the slider rows); the saved value must be the one the slider shows.
        for (String[] slider : new String[][] {{"Quality", "quality", "1"}, {"Max FPS", "maxFps", "1"},
                {"Resolution", "resolutionScale", "100"}, {"Look speed", "lookSensitivity", "100"}}) {
            class_339 w = widget(slider[0] + ": ");
            // Presses a quarter of the way in from the screen edge the widget sits on, e.g. a
            // slider that starts in the left half is pressed at x + width × 0.25.
            double along = w.getX() < screen.field_22789 / 2 ? 0.25 : 0.75;
            TestGame.onGame(() -> press(screen, w.getX() + w.getWidth() * along, w.getY() + w.getHeight() / 2.0));
            String label = w.getMessage().getString();
            // Turns the label back into the stored value by dividing its digits by the scale, e.g.
            // "Resolution: 75%" gives 75 / 100 = 0.75, while Quality and Max FPS use a scale of 1.
            float shown = Float.parseFloat(label.replaceAll("\\D", "")) / Float.parseFloat(slider[2]);
            assertEquals(shown, settingsFile().get(slider[1]).getAsFloat(), 1e-4, label);
            // The value must also differ from the one before, so a press that changes nothing
            // fails.
            assertNotEquals(before.get(slider[1]).getAsFloat(), shown, 1e-4, label);
        }

        List<class_339> boxes = TestGame.onGame(() -> screen.children().stream()
                .filter(c -> c instanceof class_4286).toList());
        // Every checkbox on the screen must be listed in CHECKBOXES, or the lookup below would
        // find no field.
        assertEquals(CHECKBOXES.size(), boxes.size());
        for (class_339 box : boxes) {
            String field = CHECKBOXES.get(box.getMessage().getString());
            boolean initial = before.get(field).getAsBoolean();
            click(box);
            assertEquals(!initial, settingsFile().get(field).getAsBoolean(), field);
            // The second click restores the saved value, leaving the settings as they were found
            // for later tests.
            click(box);
            assertEquals(initial, settingsFile().get(field).getAsBoolean(), field);
        }
    }

    @Test
    void portFieldIgnoresAPortUnder1024AndSavesAValidOne() {
        int saved = settingsFile().get("port").getAsInt();
        // freeTypedPort returns a port from 10000 to 10239, so its first four digits are
        // 1000-1023, all under 1024. For example, 10005 is typed as "1000" and then completed by
        // "5".
        String digits = String.valueOf(TestGame.freeTypedPort());
        class_437 screen = open(null);
        class_342 field = (class_342) TestGame.onGame(() -> screen.children().stream()
                .filter(c -> c instanceof class_342).findFirst().orElseThrow());
        click(field);
        TestGame.onGame(() -> {
            // Ctrl+A selects the field's existing text, so the typed digits replace it.
            screen.keyPressed(GLFW.GLFW_KEY_A, 0, GLFW.GLFW_MOD_CONTROL);
            for (char c : digits.substring(0, 4).toCharArray()) {
                screen.charTyped(c, 0);
            }
        });
        assertEquals(digits.substring(0, 4), field.getText());
        // A four-digit port under 1024 shows in the field but leaves the saved port unchanged.
        assertEquals(saved, settingsFile().get("port").getAsInt());

        TestGame.onGame(() -> screen.charTyped(digits.charAt(4), 0));
        // The fifth digit makes the typed port valid, and it is saved; the comparison is by
        // string.
        assertEquals(digits, settingsFile().get("port").getAsString());
    }

    @Test
    void doneReturnsToTheScreenThatOpenedIt() {
        class_437 pause = new class_433(true);
        TestGame.onGame(() -> client.method_1507(pause));
        // The pause screen is the parent, and Done must bring back that same instance, which is
        // why assertSame is used.
        open(pause);
        click("Done");
        assertSame(pause, client.field_1755);
    }

    static class_437 open(class_437 parent) {
        return TestGame.onGame(() -> {
            client.method_1507(new CBDConfigScreen(parent));
            // Returns the screen that is current after the switch, which is the new settings
            // screen.
            return client.field_1755;
        });
    }

    /** The current screen's widget whose label starts with the text. */
    static class_339 widget(String label) {
        // Matches by prefix, so "Quality: " finds a slider whose label goes on to show its value;
        // the first match wins.
        return TestGame.onGame(() -> client.field_1755.children().stream()
                .filter(c -> c.getMessage().getString().startsWith(label)).findFirst()
                .orElseThrow(() -> new AssertionError("no widget " + label)));
    }

    static void click(String label) {
        click(widget(label));
    }

    /** A left click at the widget's centre, as the player does. */
    static void click(class_339 w) {
        // Uses fractional GUI coordinates at the widget's centre, on the game thread.
        TestGame.onGame(() -> press(client.field_1755, w.getX() + w.getWidth() / 2.0, w.getY() + w.getHeight() / 2.0));
    }

    static void press(class_437 screen, double x, double y) {
        // Sends both halves of a left click (button 0): press, then release, at the same point.
        screen.mouseClicked(x, y, 0);
        screen.mouseReleased(x, y, 0);
    }

    static JsonObject settingsFile() {
        try {
            // Read fresh from disk on each call, so it shows only what has been saved.
            return JsonParser.parseString(Files.readString(TestGame.gameDir.resolve("config/cbd/settings.json")))
                    .getAsJsonObject();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** The strings of a frame drawn after this call. */
    static List<String> nextFrame() {
        // Waits two frames beyond the current count, since the frame in progress may have started
        // before this call; the second is drawn wholly afterwards.
        int target = client.frames + 2;
        TestGame.waitUntil(() -> client.frames >= target, 10_000);
        return class_332.lastFrameStrings();
    }

    /** Reads the last frame's pixels back and decodes the QR code drawn in it. */
    String decodeFrame() throws Exception {
        nextFrame();
        int[] pixels = TestGame.onGame(() -> {
            class_276 fb = client.method_1522();
            ByteBuffer rgba = BufferUtils.createByteBuffer(fb.field_1482 * fb.field_1481 * 4);
            // Binds the framebuffer's id for reading, copies its RGBA bytes, then binds 0 again to
            // restore the default read target.
            GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, fb.field_1476);
            GL11.glReadPixels(0, 0, fb.field_1482, fb.field_1481, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, rgba);
            GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, 0);
            int[] argb = new int[fb.field_1482 * fb.field_1481];
            for (int i = 0; i < argb.length; i++) {
                // GL rows run bottom-up; the image's run top-down.
                int row = fb.field_1481 - 1 - i / fb.field_1482;
                int at = (row * fb.field_1482 + i % fb.field_1482) * 4;
                // Packs the red, green and blue bytes into one 0xRRGGBB int and drops alpha; &
                // 0xFF keeps each signed byte from spreading its sign bits.
                argb[i] = (rgba.get(at) & 0xFF) << 16 | (rgba.get(at + 1) & 0xFF) << 8 | rgba.get(at + 2) & 0xFF;
            }
            return argb;
        });
        // The height is the pixel count divided by the width. decode throws NotFoundException when
        // no QR code is found, which the masked checks expect.
        int width = client.method_1522().field_1482;
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(width, pixels.length / width, pixels)))).getText();
    }
}
