// Stand-in for Minecraft 1.21.1's KeyboardInput (class_743), written for the CBD stand-in host.
package net.minecraft;

/** Movement input read from the options' movement, jump and sneak key bindings. */
public class class_743 extends class_744 {
    private final class_315 options;

    public class_743(class_315 options) {
        this.options = options;
    }

    @Override
    public void method_3129(boolean slowDown, float factor) {
        field_3910 = options.forwardKey.isPressed();
        field_3909 = options.backKey.isPressed();
        field_3908 = options.leftKey.isPressed();
        field_3906 = options.rightKey.isPressed();
        field_3905 = (field_3910 ? 1 : 0) - (field_3909 ? 1 : 0);
        field_3907 = (field_3908 ? 1 : 0) - (field_3906 ? 1 : 0);
        field_3904 = options.field_1903.isPressed();
        field_3903 = options.field_1832.isPressed();
        if (slowDown) {
            field_3905 *= factor;
            field_3907 *= factor;
        }
    }
}
