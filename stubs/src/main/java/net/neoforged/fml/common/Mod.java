// Stand-in for FML's @Mod annotation (marks a mod's entry class).
package net.neoforged.fml.common;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import net.neoforged.api.distmarker.Dist;

/** Marks the class FML constructs for the mod with id {@link #value()}. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Mod {
    String value();

    /**
     * Empty here and read as every side; FML's default lists both CLIENT and DEDICATED_SERVER.
     */
    Dist[] dist() default {};
}
