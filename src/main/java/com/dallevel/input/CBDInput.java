package com.dallevel.input;

import net.minecraft.class_744;

/**
 * An input that wraps the player's existing input: it ticks the wrapped input, copies its state,
 * and then adds stick movement on top of it.
 *
 * <p>The stick only raises the movement impulses when it is stronger than the wrapped input, and
 * ORs the movement-key flags, so real key presses keep working.</p>
 */
public final class CBDInput extends class_744 {

    private final class_744 delegate;

    public CBDInput(class_744 delegate) {
        this.delegate = delegate;
    }

    /** The wrapped input. */
    public class_744 delegate() {
        return delegate;
    }

    @Override
    public void method_3129(boolean isSneaking, float sneakMultiplier) {
        // The wrapped input ticks first so key presses are read before stick values are layered on
        // top.
        delegate.method_3129(isSneaking, sneakMultiplier);
        field_3910 = delegate.field_3910;
        field_3909 = delegate.field_3909;
        field_3908 = delegate.field_3908;
        field_3906 = delegate.field_3906;
        field_3905 = delegate.field_3905;
        field_3907 = delegate.field_3907;
        field_3904 = delegate.field_3904;
        field_3903 = delegate.field_3903;

        if (!InputBridge.hasStickInput()) {
            return;
        }

        float forward = InputBridge.stickForward();            // -1..1
        float strafeRight = InputBridge.stickRight();          // -1..1  (+right, -left)
        // Sneaking scales the stick by the same multiplier vanilla passes in, e.g. 0.3 turns a
        // full push of 1.0 into 0.3.
        if (isSneaking) {
            forward *= sneakMultiplier;
            strafeRight *= sneakMultiplier;
        }
        // The sideways impulse is positive toward the left, so the stick's right axis is negated;
        // a right push of 0.5 becomes -0.5.
        float impX = -strafeRight;                             // -1..1  (+left, -right)

        // Take the stick's impulse only where it is stronger than the wrapped input's.
        if (Math.abs(forward) > Math.abs(field_3905)) {
            field_3905 = forward;
        }
        if (Math.abs(impX) > Math.abs(field_3907)) {
            field_3907 = impX;
        }

        // Movement-key flags, OR-ed with the wrapped input's.
        field_3910 |= forward > 0.2f;   // forward
        field_3909 |= forward < -0.2f;  // backward
        field_3908 |= impX > 0.2f;      // left
        field_3906 |= impX < -0.2f;     // right
    }
}
