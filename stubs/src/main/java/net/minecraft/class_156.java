// Stand-in for Minecraft 1.21.1's Util (class_156): only getOperatingSystem().open(File), which
// here logs the path instead of starting a file browser.
package net.minecraft;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Util: the operating system helper. */
public final class class_156 {
    private static final Logger LOG = LoggerFactory.getLogger("Minecraft");
    private static final OperatingSystem OS = new OperatingSystem();

    private class_156() {
    }

    /** getOperatingSystem. */
    public static OperatingSystem method_668() {
        return OS;
    }

    /** The operating system (Util.OperatingSystem); open(File) only logs. */
    public static final class OperatingSystem {
        /** open(File): logs the path; no process is started. */
        public void method_672(File file) {
            LOG.info("Opening {} (stand-in: not launched)", file.getAbsolutePath());
        }
    }
}
