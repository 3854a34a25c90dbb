package com.dallevel.config;

import java.util.UUID;

/**
 * One control on the touch surface.
 *
 * <p>Each element is positioned by an {@link Anchor} plus an (x, y) offset, with a size
 * expressed as a fraction of the screen.
 */
public class ControlElement {

    /** Unique id of this element. */
    public String id = UUID.randomUUID().toString();

    public ElementType type = ElementType.BUTTON;

    /** What this control does when pressed, as an action identifier such as {@code builtin:jump}. */
    public String action = "builtin:jump";

    /** Optional secondary action fired on a long press. */
    public String longPressAction = null;

    /** Optional extra action for a thumbstick or D-pad. */
    public String centerAction = null;

    public Anchor anchor = Anchor.BOTTOM_RIGHT;

    /** Horizontal/vertical nudge from the anchor. */
    public float x = 0f;
    public float y = 0f;

    /** Width (and height, when no separate height is set). */
    public float size = 0.16f;

    /** Optional separate height; zero or negative means "same as width". */
    public float height = -1f;

    /** 0..1 opacity. */
    public float opacity = 0.75f;

    /** Show or hide without deleting. */
    public boolean visible = true;

    /** Icon key drawn on the control; may be empty. */
    public String icon = "jump";

    /** Optional text label. */
    public String label = "";

    /** Floating thumbstick: re-centre under the touch point instead of a fixed origin. */
    public boolean dynamic = true;

    /** Thumbstick/D-pad dead zone as a fraction of its radius. */
    public float deadzone = 0.15f;

    public ControlElement() {
    }

    public ControlElement(ElementType type, String action, Anchor anchor, float x, float y, float size, String icon) {
        this.type = type;
        this.action = action;
        this.anchor = anchor;
        this.x = x;
        this.y = y;
        this.size = size;
        this.icon = icon;
    }

    /** Clamp every numeric field and fill defaults. */
    public void sanitise() {
        if (id == null || id.isBlank()) {
            id = UUID.randomUUID().toString();
        }
        if (type == null) {
            type = ElementType.BUTTON;
        }
        if (anchor == null) {
            anchor = Anchor.BOTTOM_RIGHT;
        }
        if (action == null || action.isBlank()) {
            action = "builtin:none";
        }
        if (icon == null) {
            icon = "";
        }
        if (centerAction != null && centerAction.isBlank()) {
            centerAction = null;
        }
        if (label == null) {
            label = "";
        }
        size = clamp(size, 0.04f, 0.9f);
        // A height of zero or below is kept as "same as width" and is not clamped into range.
        if (height > 0f) {
            height = clamp(height, 0.04f, 0.9f);
        }
        opacity = clamp(opacity, 0.05f, 1.0f);
        deadzone = clamp(deadzone, 0.0f, 0.6f);
        // Offsets may go beyond the screen by up to four screen-fractions in either direction, so
        // controls can be parked off-screen.
        x = clamp(x, -4f, 4f);
        y = clamp(y, -4f, 4f);
    }

    /** Copy of this element with a fresh id. */
    public ControlElement copy() {
        ControlElement c = new ControlElement();
        // A new id keeps byId unambiguous when copies sit in the same layout.
        c.id = UUID.randomUUID().toString();
        c.type = type;
        c.action = action;
        c.longPressAction = longPressAction;
        c.centerAction = centerAction;
        c.anchor = anchor;
        c.x = x;
        c.y = y;
        c.size = size;
        c.height = height;
        c.opacity = opacity;
        c.visible = visible;
        c.icon = icon;
        c.label = label;
        c.dynamic = dynamic;
        c.deadzone = deadzone;
        return c;
    }

    /** Clamps v into [min, max]; NaN becomes min. */
    private static float clamp(float v, float min, float max) {
        // NaN would pass both comparisons below unchanged, so it is mapped to min explicitly.
        if (Float.isNaN(v)) {
            return min;
        }
        // Example: clamp(1.3, 0.05, 1.0) gives 1.0.
        return v < min ? min : v > max ? max : v;
    }
}
