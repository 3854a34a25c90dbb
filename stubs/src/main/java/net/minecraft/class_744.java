// Stand-in for Minecraft 1.21.1's Input (class_744), written for the CBD stand-in host.
package net.minecraft;

/** The player's movement input; the base type reads nothing. */
public class class_744 {
    /** pressingForward, pressingBack, pressingLeft, pressingRight */
    public boolean field_3910, field_3909, field_3908, field_3906;
    /** movementForward (+ forward), movementSideways (+ left) */
    public float field_3905, field_3907;
    /** jumping, sneaking */
    public boolean field_3904, field_3903;

    /** tick: refresh the fields; {@code factor} scales movement when {@code slowDown}. */
    public void method_3129(boolean slowDown, float factor) {
    }
}
