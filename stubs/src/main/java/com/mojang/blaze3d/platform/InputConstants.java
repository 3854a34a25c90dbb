// Stand-in for Mojang-named InputConstants (intermediary class_3675).
package com.mojang.blaze3d.platform;

import net.minecraft.class_3675;

/** Input constants under their Mojang names. */
public final class InputConstants {

    private InputConstants() {}

    /** Input types. */
    public static final class Type {
        public static final class_3675.class_307 KEYSYM = class_3675.class_307.field_1668;

        private Type() {}
    }
}
