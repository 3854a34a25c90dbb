// Stand-in for Minecraft 1.21.1's TextColor (class_5251).
package net.minecraft;

/** An RGB text colour; equal when the RGB values are. */
public record class_5251(int rgb) {

    /** The colour for a 0xRRGGBB value (alpha dropped). */
    public static class_5251 of(int rgb) {
        return new class_5251(rgb & 0xFFFFFF);
    }

    /** getRgb. */
    public int method_27716() {
        return rgb;
    }
}
