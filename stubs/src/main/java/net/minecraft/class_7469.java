// Stand-in for Minecraft 1.21.1's MessageSignatureData (class_7469): an empty marker here.
package net.minecraft;

/** A chat message signature (unused by the stand-in). */
public final class class_7469 {
}
