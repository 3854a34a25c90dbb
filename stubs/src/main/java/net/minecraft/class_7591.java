// Stand-in for Minecraft 1.21.1's MessageIndicator (class_7591): an empty marker here.
package net.minecraft;

/** A chat line's trust indicator (unused by the stand-in). */
public final class class_7591 {
}
