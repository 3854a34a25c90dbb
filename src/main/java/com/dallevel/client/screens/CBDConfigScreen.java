/*
 * Builds a settings panel whose controls each write one field of ConfigManager.settings() and call
 * ConfigManager.saveSettings() on every change, and draws the live server status beside a QR code
 * of the server URL. method_25426 lays the widgets out in two 166-pixel columns below the status
 * header. method_25394 redraws the header each frame and branches on CBDServer.isRunning(). The QR
 * grid is cached in qrModules, keyed by qrUrl, and refreshed from CBDServer.url() on each draw and
 * after the server button. The hideAddress setting, flipped by the reveal button, decides at draw
 * time whether the URL, PIN and QR code are masked.
 */
package com.dallevel.client.screens;

import com.dallevel.client.CBDClient;
import com.dallevel.config.CBDSettings;
import com.dallevel.config.ConfigManager;
import com.dallevel.config.InteractionModel;
import com.dallevel.net.CBDServer;
import com.dallevel.net.ConnectionHelp;
import com.dallevel.net.NetworkPolicy;
import com.dallevel.net.NetworkUtil;
import com.dallevel.net.SessionManager;
import com.dallevel.util.QrCode;
import com.dallevel.video.VideoStreamer;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_4286;
import net.minecraft.class_437;
import net.minecraft.class_5676;
import net.minecraft.class_7919;

/**
 * The settings screen.
 *
 * <p>The address and PIN are masked by default, so a screen share or capture
 * card does not broadcast them. Hiding is not securing; the PIN still works, it
 * is merely displayed as {@code *}. The firewall script is written and opened,
 * never run.</p>
 */
public class CBDConfigScreen extends class_437 {

	/**
	 * PANEL_WIDTH equals the two 166-pixel columns plus their 8-pixel gap used in method_25426
	 * (166 + 8 + 166 = 340); QR_SIZE is the square that holds both the code and its hidden
	 * placeholder.
	 */
	private static final int PANEL_WIDTH = 340;
	private static final int QR_SIZE = 96;
	private static final int HEADER_TOP = 30;
	private static final int ROW = 22;
	private static final int COLOUR_TITLE = 0xFF7CFF4A;
	private static final int COLOUR_TEXT = 0xFFE8E8E8;
	private static final int COLOUR_DIM = 0xFF9AA0A6;
	private static final int COLOUR_WARN = 0xFFFFB74D;
	private static final int COLOUR_QR_DARK = 0xFF101010;
	private static final int COLOUR_QR_LIGHT = 0xFFFFFFFF;

	/** The bind addresses offered. */
	private static final String BIND_ALL = "0.0.0.0";
	private static final String BIND_LOCAL = "127.0.0.1";
	/**
	 * The bind cycle button offers exactly these two addresses, in this order; a stored address
	 * outside this list is displayed as BIND_ALL.
	 */
	private static final List<String> BIND_CHOICES = List.of(BIND_ALL, BIND_LOCAL);

	/**
	 * Screen that method_25419 switches back to.
	 */
	private final class_437 parent;

	private class_342 portField;
	/**
	 * Square grid of QR modules for qrUrl, or null when the server reports no URL, in which case
	 * qrUrl is reset as well.
	 */
	private boolean[][] qrModules;
	private String qrUrl = "";

	public CBDConfigScreen(final class_437 parent) {
		// The text "CBD" goes to the superclass; the longer heading is drawn separately in
		// method_25394.
		super(class_2561.method_43470("CBD"));
		this.parent = parent;
	}

	@Override
	protected void method_25426() {
		final CBDSettings cfg = ConfigManager.settings();
		// The panel is centred on field_22789: a value of 640 gives panelX = 320 - 170 = 150 and
		// controlX = 150 + 174 = 324.
		final int panelX = this.field_22789 / 2 - PANEL_WIDTH / 2;
		final int halfWide = 166;
		final int controlX = panelX + halfWide + 8;

		// The first control row starts at 138, which is 12 pixels below the QR square drawn from
		// HEADER_TOP (30 + 96 = 126).
		int y = HEADER_TOP + 108;

		// Server and PIN controls.
		this.method_37063(class_4185.method_46430(this.serverButtonLabel(), button -> {
			CBDClient.toggleServer();
			// Re-reads the URL right after the toggle so the cached QR code matches the new server
			// state; this button's label comes from serverButtonLabel when the widget is built.
			this.refreshQr();
			this.method_41843();
		}).method_46434(panelX, y, halfWide, 20).method_46431());

		this.method_37063(class_4185.method_46430(class_2561.method_43470("New PIN"), button -> {
			// Only the stored PIN changes; the header reads cfg.pin on every draw, so the new
			// value appears on the next frame when revealed.
			ConfigManager.regeneratePin();
		}).method_46434(controlX, y, halfWide, 20).method_46431());
		y += ROW;

		// Reveal toggle: addresses and the PIN are hidden by default.
		this.method_37063(class_4185.method_46430(this.revealButtonLabel(), button -> {
			// The header reads hideAddress every frame, so masking switches at once; the label is
			// set again here because it was fixed when the button was made.
			ConfigManager.settings().hideAddress = !ConfigManager.settings().hideAddress;
			ConfigManager.saveSettings();
			button.method_25355(this.revealButtonLabel());
		}).method_46436(class_7919.method_47407(class_2561.method_43470(
				"Hidden by default so a screen share or capture card cannot broadcast your PIN."))).method_46434(panelX, y, halfWide, 20).method_46431());

		// Writes a small script and opens it, falling back to copying the command.
		// CBD never runs it and never changes the firewall itself.
		this.method_37063(class_4185.method_46430(class_2561.method_43470("Fix firewall"), button -> {
			// Tries to write and open the script first and falls back to the clipboard; if both
			// return false, the label stays "Fix firewall". Both calls use CBDServer.port(), not
			// the value typed in the port field.
			if (ConnectionHelp.revealScript(CBDServer.port())) {
				button.method_25355(class_2561.method_43470("Run the .bat as admin"));
			} else if (ConnectionHelp.copyCommandToClipboard(CBDServer.port())) {
				button.method_25355(class_2561.method_43470("Command copied"));
			}
		}).method_46436(class_7919.method_47407(class_2561.method_43470(
				"Writes a small script into CBD's config folder and opens it, so "
						+ "Windows will let your phone reach the game. Right-click it "
						+ "and Run as administrator. CBD writes the file but never runs "
						+ "it, and never changes your firewall itself."))).method_46434(controlX, y, halfWide, 20).method_46431());
		y += ROW;

		// How touches on the PHONE are interpreted. See InteractionModel.
		this.method_37063(class_5676
				.method_32606((final InteractionModel model) -> class_2561.method_43470(model.displayName()))
				.method_32624(InteractionModel.values()).method_32619(cfg.interactionModel)
				.method_32618((final InteractionModel model) -> class_7919
						.method_47407(class_2561.method_43470(model.description())))
				.method_32617(panelX, y, PANEL_WIDTH, 20, class_2561.method_43470("Interaction"), (button, model) -> {
					// Cycles through every InteractionModel constant, starting from the saved one.
					ConfigManager.settings().interactionModel = model;
					ConfigManager.saveSettings();
				}));
		y += ROW;

		// Tuning sliders.
		this.method_37063(new CBDSlider(panelX, y, halfWide, 20, "Quality", "",
				10, 95, cfg.quality, value -> {
					ConfigManager.settings().quality = value;
					ConfigManager.saveSettings();
				}));
		this.method_37063(new CBDSlider(controlX, y, halfWide, 20, "Max FPS", "",
				10, 144, cfg.maxFps, value -> {
					ConfigManager.settings().maxFps = value;
					ConfigManager.saveSettings();
				}));
		y += ROW;

		// Stored as a fraction and shown as a percent: a slider value of 75 saves 0.75, and a
		// saved 0.5 opens at 50 after Math.round.
		this.method_37063(new CBDSlider(panelX, y, halfWide, 20, "Resolution", "%",
				20, 100, Math.round(cfg.resolutionScale * 100f), value -> {
					ConfigManager.settings().resolutionScale = value / 100f;
					ConfigManager.saveSettings();
				}));
		// Uses the same percent mapping over 10 to 400, so the stored value ranges from 0.1 to
		// 4.0.
		this.method_37063(new CBDSlider(controlX, y, halfWide, 20, "Look speed", "%",
				10, 400, Math.round(cfg.lookSensitivity * 100f), value -> {
					ConfigManager.settings().lookSensitivity = value / 100f;
					ConfigManager.saveSettings();
				}));
		y += ROW;

		// Port field.
		this.portField = new class_342(this.field_22793, panelX, y, halfWide, 20, class_2561.method_43470("Port"));
		// Seeded from the saved port; the listener below decides what gets committed.
		this.portField.method_1852(String.valueOf(cfg.port));
		this.portField.method_1880(5);
		this.portField.method_47400(class_7919.method_47407(class_2561.method_43470(NetworkPolicy.PORT_EXPLANATION)));
		this.portField.method_1863(value -> {
			try {
				final int port = Integer.parseInt(value.trim());
				// Ports below 1024 and unchanged values are skipped, so typing 8080 key by key
				// commits nothing for 8, 80 or 808 and saves only at 8080; an out-of-range or
				// blank entry leaves the old port saved.
				if (port >= 1024 && port <= 65535 && port != ConfigManager.settings().port) {
					ConfigManager.settings().port = port;
					ConfigManager.saveSettings();
				}
			} catch (final NumberFormatException ignored) {
				// Mid-typing; commit on the next valid value.
			}
		});
		this.method_37063(this.portField);

		// Network card. A cycle button rather than a text box: only these two
		// choices are offered.
		this.method_37063(class_5676
				.method_32606((final String address) -> class_2561.method_43470(bindLabel(address)))
				.method_32620(BIND_CHOICES).method_32619(
						BIND_CHOICES.contains(cfg.bindAddress) ? cfg.bindAddress : BIND_ALL)
				.method_32618((final String address) -> class_7919
						.method_47407(class_2561.method_43470(BIND_ALL.equals(address)
								? "Listens on every network adapter. This is what lets a phone connect."
								: "Listens only on this machine. Useful for testing; a phone cannot reach it.")))
				.method_32617(controlX, y, halfWide, 20, class_2561.method_43470("On"), (button, address) -> {
					// Only a user cycle writes bindAddress, so an unknown saved address shown as
					// BIND_ALL stays unchanged on disk until then.
					ConfigManager.settings().bindAddress = address;
					ConfigManager.saveSettings();
				}));
		// Two extra pixels separate the checkbox grid from the port row.
		y += ROW + 2;

		// Checkboxes laid out in two columns.
		this.addCheckbox(panelX, y, "Require PIN", cfg.requirePin,
				value -> ConfigManager.settings().requirePin = value);
		this.addCheckbox(controlX, y, "Local network only", cfg.lanOnly,
				value -> ConfigManager.settings().lanOnly = value);
		y += ROW;
		this.addCheckbox(panelX, y, "Network debug log", cfg.debugLogging,
				value -> ConfigManager.settings().debugLogging = value);
		this.addCheckbox(controlX, y, "Adaptive quality", cfg.adaptiveQuality,
				value -> ConfigManager.settings().adaptiveQuality = value);
		y += ROW;
		this.addCheckbox(panelX, y, "Menu control bar on phone", cfg.showGuiBar,
				value -> ConfigManager.settings().showGuiBar = value);
		this.addCheckbox(controlX, y, "Snap when editing", cfg.snapToGrid,
				value -> ConfigManager.settings().snapToGrid = value);
		y += ROW;
		this.addCheckbox(panelX, y, "Phone debug readout", cfg.showDebugOverlay,
				value -> ConfigManager.settings().showDebugOverlay = value);
		this.addCheckbox(controlX, y, "Hide game chat when connected", cfg.hideGameChat,
				value -> ConfigManager.settings().hideGameChat = value);
		y += ROW;
		this.addCheckbox(panelX, y, "Tap video hotbar", cfg.tapHotbarInVideo,
				value -> ConfigManager.settings().tapHotbarInVideo = value);
		this.addCheckbox(controlX, y, "Show phone hotbar slots", cfg.showHotbarTouchGuide,
				value -> ConfigManager.settings().showHotbarTouchGuide = value);
		y += ROW;

		// NAT opt-in, on its own row with a warning tooltip.
		final String forwardNote = "Asks your router to let devices OUTSIDE your home reach CBD. "
				+ "Only needed for playing away from your own Wi-Fi, and it does nothing until "
				+ "'Local network only' is also turned off. Leaving both alone keeps CBD reachable "
				+ "from your house and nowhere else.";
		// Built inline rather than through addCheckbox because it carries a tooltip; it applies
		// and saves the value the same way.
		this.method_37063(class_4286.method_54787(class_2561.method_43470("Forward port (UPnP)"), this.field_22793)
				.method_54789(panelX, y).method_54794(cfg.upnpEnabled).method_54791((box, value) -> {
					ConfigManager.settings().upnpEnabled = value;
					ConfigManager.saveSettings();
				}).method_54793(class_7919.method_47407(class_2561.method_43470(forwardNote)))
				.method_54788());

		// With every row placed, y reaches 410 here: 22 per row, plus 2 after the port row and 6
		// after this one.
		y += ROW + 6;

		// Done.
		// Keep Done on screen even when the window is too short for every row.
		final int doneY = Math.min(this.field_22790 - 26, y);
		this.method_37063(class_4185.method_46430(class_2561.method_43470("Done"), button -> this.method_25419())
				.method_46434(this.field_22789 / 2 - 60, doneY, 120, 20).method_46431());

		// Fills the QR cache once before the first draw.
		this.refreshQr();
	}

	/**
	 * Each checkbox applies its value through the given setter and then saves, so callers pass
	 * only the field assignment.
	 */
	private void addCheckbox(final int x, final int y, final String label, final boolean initial,
			final Consumer<Boolean> apply) {
		this.method_37063(class_4286.method_54787(class_2561.method_43470(label), this.field_22793)
				.method_54789(x, y).method_54794(initial).method_54791((box, value) -> {
					apply.accept(value);
					ConfigManager.saveSettings();
				}).method_54788());
	}

	private class_2561 revealButtonLabel() {
		return class_2561.method_43470(ConfigManager.settings().hideAddress
				? "Reveal address & PIN" : "Hide address & PIN");
	}

	private static String bindLabel(final String address) {
		return BIND_ALL.equals(address) ? "All interfaces (0.0.0.0)" : "This PC only (" + address + ")";
	}

	private class_2561 serverButtonLabel() {
		return class_2561.method_43470(CBDServer.isRunning() ? "Stop server" : "Start server");
	}

	/** Masks every letter and digit, keeping the shape of the text. */
	private static String mask(final String text) {
		return text == null ? "" : text.replaceAll("[0-9A-Za-z]", "*");
	}

	/**
	 * Runs on every draw but re-encodes only when CBDServer.url() differs from qrUrl or no grid is
	 * cached; a null URL clears both, and renderQr then draws "(no QR)".
	 */
	private void refreshQr() {
		final String url = CBDServer.url();
		if (url == null) {
			this.qrModules = null;
			this.qrUrl = "";
			return;
		}
		if (url.equals(this.qrUrl) && this.qrModules != null) {
			return;
		}
		this.qrUrl = url;
		this.qrModules = QrCode.encode(url);
	}

	@Override
	public void method_25394(final class_332 graphics, final int mouseX, final int mouseY, final float partialTick) {
		super.method_25394(graphics, mouseX, mouseY, partialTick);

		// Keep the QR code in step with the server's current address.
		this.refreshQr();

		final int panelX = this.field_22789 / 2 - PANEL_WIDTH / 2;

		// Title sits above the QR code.
		graphics.method_25303(this.field_22793, "CBD - Cross-platform Browser Display", panelX, 14, COLOUR_TITLE);

		// Chosen per frame, so the header switches as soon as the server starts or stops.
		if (CBDServer.isRunning()) {
			this.renderRunningState(graphics, panelX);
		} else {
			this.renderStoppedState(graphics, panelX);
		}
	}

	private void renderRunningState(final class_332 graphics, final int panelX) {
		final CBDSettings cfg = ConfigManager.settings();
		final boolean hidden = cfg.hideAddress;
		// Header text starts 14 pixels to the right of the QR square, at panelX + 110.
		final int qrRight = panelX + QR_SIZE + 14;
		int y = HEADER_TOP;

		graphics.method_25303(this.field_22793, "Open this on your phone:", qrRight, y, COLOUR_DIM);
		y += 12;
		// The address is masked while hidden.
		graphics.method_25303(this.field_22793, hidden ? mask(this.qrUrl) : this.qrUrl, qrRight, y, COLOUR_TEXT);
		y += 14;
		// Warn when no PIN protects the connection.
		if (!cfg.requirePin) {
			graphics.method_25303(this.field_22793, "No PIN required", qrRight, y, COLOUR_WARN);
		} else {
			// While hidden, the PIN is always shown as four stars, whatever its length.
			graphics.method_25303(this.field_22793, "PIN: " + (hidden ? "****" : cfg.pin),
					qrRight, y, COLOUR_TITLE);
		}
		y += 14;

		// With clients present the line reads, for example, "2 connected - 60 fps - 35 ms": fps is
		// formatted with no decimals and the worst round trip is rounded to whole milliseconds.
		final int clients = SessionManager.authenticatedCount();
		if (clients == 0) {
			graphics.method_25303(this.field_22793, "Waiting for a device", qrRight, y, COLOUR_DIM);
		} else {
			graphics.method_25303(this.field_22793,
					String.format("%d connected - %.0f fps - %d ms", clients,
							VideoStreamer.fps(), Math.round(SessionManager.worstRoundTripMillis())),
					qrRight, y, COLOUR_TEXT);
		}
		y += 13;
		// The firewall hint takes the place of the extra-address line, and that line is also left
		// out while hidden.
		if (ConnectionHelp.shouldSuggestFirewallFix()) {
			graphics.method_25303(this.field_22793, "Nothing has connected. Windows Firewall is", qrRight, y, COLOUR_WARN);
			graphics.method_25303(this.field_22793, "the usual cause - use Fix firewall below.", qrRight, y + 10, COLOUR_WARN);
		} else if (!hidden) {
			final List<String> addresses = NetworkUtil.localAddresses();
			// Lists at most the second and third entries: with four addresses subList(1, 3) shows
			// two, and with one address nothing is drawn.
			if (addresses.size() > 1) {
				graphics.method_25303(this.field_22793,
						"Also on: " + String.join(", ", addresses.subList(1, Math.min(addresses.size(), 3))),
						qrRight, y, COLOUR_DIM);
			}
		}

		// When hidden, draw a placeholder rather than the code.
		this.renderQr(graphics, panelX, HEADER_TOP, hidden);
	}

	private void renderStoppedState(final class_332 graphics, final int panelX) {
		graphics.method_25303(this.field_22793, "Not listening.", panelX, HEADER_TOP + 8, COLOUR_TEXT);
		graphics.method_25303(this.field_22793, "CBD never opens a port on its own. Press Start when", panelX, HEADER_TOP + 22, COLOUR_DIM);
		graphics.method_25303(this.field_22793, "you want to connect a device; it closes with the game.", panelX, HEADER_TOP + 32, COLOUR_DIM);
		// The error line appears only when CBDServer.lastError() is non-null.
		final String error = CBDServer.lastError();
		if (error != null) {
			// Drawn below the second help line, with the same 14 px gap that sits above the help lines.
			graphics.method_25303(this.field_22793, "Last error: " + error, panelX, HEADER_TOP + 46, COLOUR_WARN);
		}
	}

	private void renderQr(final class_332 graphics, final int x, final int y, final boolean hidden) {
		if (hidden) {
			// The placeholder fills the whole QR_SIZE square with its label centred inside.
			graphics.method_25294(x, y, x + QR_SIZE, y + QR_SIZE, 0xFF1A1A1A);
			graphics.method_25300(this.field_22793, "HIDDEN", x + QR_SIZE / 2, y + QR_SIZE / 2 - 4, COLOUR_DIM);
			return;
		}
		if (this.qrModules == null) {
			graphics.method_25303(this.field_22793, "(no QR)", x, y, COLOUR_DIM);
			return;
		}
		final int size = this.qrModules.length;
		final int quietZone = 2; // blank modules around the code
		// Each module gets the largest whole pixel size that fits the code plus two quiet modules
		// per side into QR_SIZE. A 25-module grid gives 96 / 29 = 3 pixels and an 87-pixel square;
		// a grid wider than 92 modules is clamped to 1 pixel and grows past QR_SIZE.
		final int cell = Math.max(1, QR_SIZE / (size + quietZone * 2));
		final int pixels = (size + quietZone * 2) * cell;
		// The light fill also covers the quiet zone, so only dark modules need drawing.
		graphics.method_25294(x, y, x + pixels, y + pixels, COLOUR_QR_LIGHT);
		for (int row = 0; row < size; row++) {
			for (int col = 0; col < size; col++) {
				if (this.qrModules[row][col]) {
					final int px = x + (col + quietZone) * cell;
					final int py = y + (row + quietZone) * cell;
					graphics.method_25294(px, py, px + cell, py + cell, COLOUR_QR_DARK);
				}
			}
		}
	}

	@Override
	public void method_25419() {
		// Switches back to the parent only when field_22787 is set; otherwise the call does
		// nothing.
		if (this.field_22787 != null) {
			this.field_22787.method_1507(this.parent);
		}
	}

	@Override
	public boolean method_25421() {
		return false;
	}
}
