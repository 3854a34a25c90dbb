/*
 * Builds the three preset control layouts, each a fresh ControlLayout filled with new
 * ControlElement objects, so callers can change the result freely. ConfigManager writes all three
 * to disk when no layout file loads, and uses bedrock() again to reset the active layout under its
 * current name. The private button, toggle and system helpers fix the anchor, element type and
 * size, so the presets differ only in action, offset and icon.
 */
package com.dallevel.config;

/**
 * Ships three starting layouts.
 *
 * <p>The default geometry follows Bedrock Edition's touch controls: a movement stick
 * bottom-left, a two-column action cluster bottom-right, and system buttons top-centre.
 */
public final class DefaultLayouts {

    private DefaultLayouts() {
    }

    /** Bedrock-style touch scheme: dynamic move pad + action button cluster. */
    public static ControlLayout bedrock() {
        // The name "Default" matches the default CBDSettings.activeLayout, so a fresh install
        // selects this layout.
        ControlLayout l = new ControlLayout("Default");

        // Dynamic thumbstick - bottom left, like Bedrock's floating move pad.
        ControlElement stick = new ControlElement(ElementType.THUMBSTICK, "builtin:move",
                Anchor.BOTTOM_LEFT, 0.26f, -0.28f, 0.40f, "stick");
        stick.dynamic = true;
        stick.deadzone = 0.15f;
        stick.opacity = 0.55f;
        // Sanitising keeps a non-blank centerAction, so this sprint binding survives a save and
        // reload.
        stick.centerAction = "builtin:sprint";
        l.add(stick);

        // Right-hand action cluster (Bedrock-style 2-column grid).
        l.add(button("builtin:jump", COL_L, -0.62f, "jump"));
        // Rows sit 0.18 apart (-0.62, -0.44, -0.26) and the columns 0.17 apart, so the 0.15
        // buttons leave small gaps between them.
        l.add(toggle("builtin:sprint", COL_R, -0.62f, "sprint"));
        l.add(toggle("builtin:sneak", COL_L, -0.44f, "sneak"));
        l.add(button("builtin:drop", COL_R, -0.44f, "throw"));
        l.add(button("builtin:attack", COL_L, -0.26f, "sword"));
        l.add(button("builtin:use", COL_R, -0.26f, "use"));

        // System buttons top-centre.
        l.add(system("builtin:inventory", -0.27f, "inventory"));
        // The system x offsets step by 0.18 and are symmetric about zero, centring the row of four
        // on the anchor.
        l.add(system("builtin:chat", -0.09f, "chat"));
        l.add(system("builtin:perspective", 0.09f, "perspective"));
        l.add(system("builtin:menu", 0.27f, "menu"));

        // Hidden-by-default extras.
        ControlElement offhand = button("builtin:swapOffhand", COL_R, -0.80f, "shield");
        // Hidden elements stay in the layout file, so they can be shown later without being
        // rebuilt.
        offhand.visible = false;
        l.add(offhand);
        ControlElement pick = button("builtin:pickBlock", COL_L, -0.80f, "pick");
        pick.visible = false;
        l.add(pick);
        // -0.98 is one 0.18 row above pick block at -0.80, continuing the same grid.
        ControlElement elytra = button("builtin:elytraLaunch", COL_L, -0.98f, "elytra_launch");
        elytra.visible = false;
        l.add(elytra);
        return l;
    }

    /** Variant with a D-pad instead of a thumbstick. */
    public static ControlLayout arrows() {
        ControlLayout l = new ControlLayout("Arrows");

        ControlElement pad = new ControlElement(ElementType.DPAD, "builtin:move",
                Anchor.BOTTOM_LEFT, 0.30f, -0.30f, 0.52f, "dpad_cross");
        pad.opacity = 0.60f;
        // On the D-pad the centre binds sneak rather than sprint, since this layout has no sneak
        // button.
        pad.centerAction = "builtin:sneak";
        l.add(pad);

        l.add(button("builtin:jump", COL_L, -0.62f, "jump"));
        l.add(toggle("builtin:sprint", COL_R, -0.62f, "sprint"));
        l.add(button("builtin:drop", COL_R, -0.44f, "throw"));
        l.add(button("builtin:attack", COL_L, -0.26f, "sword"));
        l.add(button("builtin:use", COL_R, -0.26f, "use"));

        l.add(system("builtin:inventory", -0.27f, "inventory"));
        l.add(system("builtin:chat", -0.09f, "chat"));
        l.add(system("builtin:perspective", 0.09f, "perspective"));
        l.add(system("builtin:menu", 0.27f, "menu"));
        return l;
    }

    /** Bare-bones layout: just move and jump. */
    public static ControlLayout minimal() {
        ControlLayout l = new ControlLayout("Minimal");
        ControlElement stick = new ControlElement(ElementType.THUMBSTICK, "builtin:move",
                Anchor.BOTTOM_LEFT, 0.24f, -0.26f, 0.36f, "stick");
        stick.opacity = 0.50f;
        l.add(stick);
        // Minimal places jump directly instead of using the COL_L or COL_R columns.
        l.add(button("builtin:jump", -0.13f, -0.26f, "jump"));
        return l;
    }

    /**
     * BTN sizes cluster buttons and SYS the smaller top-centre system buttons, both as screen
     * fractions.
     */
    private static final float BTN = 0.15f;
    private static final float SYS = 0.105f;
    // Bedrock grid columns (offsets from the right edge). -0.29 = left col, -0.12 = right col.
    private static final float COL_L = -0.29f;
    private static final float COL_R = -0.12f;

    private static ControlElement button(String action, float x, float y, String icon) {
        return new ControlElement(ElementType.BUTTON, action, Anchor.BOTTOM_RIGHT, x, y, BTN, icon);
    }

    private static ControlElement toggle(String action, float x, float y, String icon) {
        return new ControlElement(ElementType.TOGGLE, action, Anchor.BOTTOM_RIGHT, x, y, BTN, icon);
    }

    private static ControlElement system(String action, float x, String icon) {
        // Every system button shares y 0.09 below the top-centre anchor and a reduced opacity of
        // 0.60.
        ControlElement e = new ControlElement(ElementType.BUTTON, action, Anchor.TOP_CENTER, x, 0.09f, SYS, icon);
        e.opacity = 0.60f;
        return e;
    }
}
