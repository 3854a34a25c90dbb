package com.dallevel.net;

import com.dallevel.CBD;
import com.dallevel.platform.Platform;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Optional;

import net.minecraft.class_156;
import net.minecraft.class_310;

/**
 * Helps the player let phones past Windows Firewall.
 *
 * <p>The helper script is written, not run. Nothing here elevates or spawns a
 * process; the most it does is open the folder it wrote the script into. The
 * script itself asks for administrator rights through Windows' own UAC prompt
 * when the player runs it.</p>
 */
public final class ConnectionHelp {

    /**
     * How long the server has to be running with nobody connected before the
     * firewall is the theory worth raising at all.
     */
    private static final long QUIET_PERIOD_MILLIS = 20_000;

    /** File name of the helper script, written into the CBD config folder. */
    public static final String SCRIPT_NAME = "allow-cbd-through-firewall.bat";

    /**
     * 0 means the server is not running, which shouldSuggestFirewallFix tests for.
     */
    private static long serverStartedAt;

    /** Whether any client has connected since the server last started. */
    private static boolean anyoneEverConnected;

    private ConnectionHelp() {}

    /** Called when the server starts. */
    public static void onServerStarted() {
        serverStartedAt = System.currentTimeMillis();
        // Cleared on every start, so a connection from an earlier run does not suppress the hint.
        anyoneEverConnected = false;
    }

    /** Called when the server stops; no hint is offered while it is down. */
    public static void onServerStopped() {
        // anyoneEverConnected is left unchanged here; onServerStarted clears it.
        serverStartedAt = 0L;
    }

    public static void onClientConnected() {
        anyoneEverConnected = true;
    }

    public static boolean hasAnyoneConnected() {
        return anyoneEverConnected;
    }

    /** True once enough quiet time has passed that the firewall is a live theory. */
    public static boolean shouldSuggestFirewallFix() {
        if (!isWindows() || anyoneEverConnected || serverStartedAt == 0L) return false;
        // For a start at time t, the hint turns true only strictly after t + 20 s with nobody
        // connected.
        return System.currentTimeMillis() - serverStartedAt > QUIET_PERIOD_MILLIS;
    }

    public static boolean isWindows() {
        // Matches "win" anywhere in os.name, in any case; a missing property reads as empty and
        // gives false.
        return System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("win");
    }

    /**
     * The running Java executable, taken from the current process or else
     * looked up under {@code java.home}.
     */
    public static Optional<String> javaExecutable() {
        // The process's own command is preferred; when it is unavailable the executable is looked
        // up under java.home.
        Optional<String> fromProcess = ProcessHandle.current().info().command();
        if (fromProcess.isPresent()) return fromProcess;

        String home = System.getProperty("java.home");
        if (home == null || home.isBlank()) return Optional.empty();
        Path javaw = Path.of(home, "bin", "javaw.exe");
        // javaw.exe is tried before java.exe; if neither is a regular file the result is empty.
        if (!Files.isRegularFile(javaw)) javaw = Path.of(home, "bin", "java.exe");
        return Files.isRegularFile(javaw) ? Optional.of(javaw.toString()) : Optional.empty();
    }

    /** The name given to the port firewall rule. */
    public static String ruleName(int port) {
        return "CBD Minecraft " + port;
    }

    /** Command allowing inbound TCP on the given port. */
    public static String portCommand(int port) {
        // The port appears both in the rule name and in localport, so each port gets its own rule;
        // port 8080 gives "CBD Minecraft 8080".
        return "netsh advfirewall firewall add rule name=\"" + ruleName(port)
                + "\" dir=in action=allow protocol=TCP localport=" + port + " profile=any";
    }

    /** Command allowing inbound connections to this Java executable, if it was found. */
    public static Optional<String> programCommand() {
        // The executable path is quoted because it may contain spaces.
        return javaExecutable().map(path -> "netsh advfirewall firewall add rule name=\"CBD Minecraft Java\""
                + " dir=in action=allow program=\"" + path + "\" enable=yes profile=any");
    }

    /**
     * Writes the helper and returns where it is, or empty if it could not be
     * written (the cause is logged).
     *
     * <p>The script is rebuilt from scratch on every call, so it always matches
     * the given port and the current Java path.</p>
     */
    public static Optional<Path> writeScript(int port) {
        Path folder = Platform.get().configDir().resolve("cbd");
        Path script = folder.resolve(SCRIPT_NAME);

        StringBuilder sb = new StringBuilder();
        // Every line ends in CRLF, the line ending cmd.exe batch files use.
        sb.append("@echo off\r\n");
        sb.append("REM Lets your phone reach CBD by allowing Minecraft through Windows Firewall.\r\n");
        sb.append("REM CBD wrote this file but has never run it. Read it, then run it yourself.\r\n");
        sb.append("\r\n");
        // net session fails without administrator rights. The script then relaunches its own full
        // path (%~f0) through Start-Process -Verb RunAs, and the unelevated copy exits.
        sb.append("net session >nul 2>&1\r\n");
        sb.append("if %errorlevel% neq 0 (\r\n");
        sb.append("  echo Requesting administrator rights...\r\n");
        sb.append("  powershell -NoProfile -Command \"Start-Process -FilePath '%~f0' -Verb RunAs\"\r\n");
        sb.append("  exit /b\r\n");
        sb.append(")\r\n");
        sb.append("\r\n");
        // If no Java executable was found, the program rule is left out and only the port rule is
        // written.
        programCommand().ifPresent(command -> {
            sb.append("echo Allowing this Minecraft's Java through the firewall...\r\n");
            sb.append(command).append("\r\n\r\n");
        });
        sb.append("echo Allowing TCP port ").append(port).append("...\r\n");
        sb.append(portCommand(port)).append("\r\n\r\n");
        sb.append("echo.\r\n");
        sb.append("echo Done. Reconnect from your phone.\r\n");
        // pause keeps the console window open so the output can be read.
        sb.append("pause\r\n");

        try {
            Files.createDirectories(folder);
            // writeString replaces any existing file, which is what keeps the script in step with
            // the port and Java path.
            Files.writeString(script, sb.toString(), StandardCharsets.UTF_8);
            CBD.LOG.info("Wrote the firewall helper to {}", script);
            return Optional.of(script);
        } catch (IOException e) {
            CBD.LOG.error("Could not write the firewall helper script", e);
            return Optional.empty();
        }
    }

    /** Writes the script and opens its folder, or reports that it could not. */
    public static boolean revealScript(int port) {
        Optional<Path> script = writeScript(port);
        // No folder is opened when the script could not be written.
        if (script.isEmpty()) return false;

        try {
            // Opens the folder that holds the script.
            class_156.method_668().method_672(script.get().getParent().toFile());
            return true;
        } catch (Exception e) {
            CBD.LOG.error("Could not open the CBD config folder", e);
            return false;
        }
    }

    /** Copies the port rule command to the clipboard. */
    public static boolean copyCommandToClipboard(int port) {
        try {
            // Only the port rule is copied; the program rule appears only in the script.
            class_310.method_1551().field_1774.method_1455(portCommand(port));
            return true;
        } catch (Exception e) {
            CBD.LOG.error("Could not copy the firewall command to the clipboard", e);
            return false;
        }
    }
}
