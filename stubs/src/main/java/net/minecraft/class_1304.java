// Stand-in for Minecraft 1.21.1's EquipmentSlot (class_1304), written for the CBD stand-in host.
package net.minecraft;

/** Equipment slots; CHEST keeps its intermediary name, the rest are plain. */
public enum class_1304 {
    MAINHAND, OFFHAND, FEET, LEGS,
    /** CHEST */ field_6174,
    HEAD
}
