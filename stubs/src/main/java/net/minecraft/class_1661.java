// Stand-in for Minecraft 1.21.1's PlayerInventory (class_1661), written for the CBD stand-in host.
package net.minecraft;

import java.util.Arrays;

/** The player's 36 main slots (0-8 the hotbar) and the selected hotbar slot. */
public class class_1661 {
    public final class_1799[] main = new class_1799[36];
    /** selectedSlot, 0-8 */
    public int field_7545;

    public class_1661() {
        Arrays.fill(main, class_1799.EMPTY);
    }

    public class_1799 getSelectedStack() {
        // The index is unchecked; the game gives EMPTY outside 0-8.
        return main[field_7545];
    }
}
