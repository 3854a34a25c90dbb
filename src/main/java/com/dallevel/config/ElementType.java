package com.dallevel.config;

/** What kind of control an {@link ControlElement} renders as. */
public enum ElementType {
    /** A dynamic (or fixed) 2D thumbstick that drives an analog action such as movement. */
    THUMBSTICK,
    /** Four direction buttons with a deadzone. */
    DPAD,
    /** A single press-and-release button (jump, attack, ...). */
    BUTTON,
    /** A button that toggles a held state (e.g. sneak). */
    TOGGLE,
    /** A camera look pad. */
    LOOK_PAD,
    /** Non-interactive text/icon label. */
    LABEL
}
