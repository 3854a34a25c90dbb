// Stand-in for Minecraft 1.21.1's HitResult (class_239), written for the CBD stand-in host.
package net.minecraft;

/** What a ray hit: a block, an entity or nothing, and where. */
public abstract class class_239 {
    protected final class_243 pos;

    protected class_239(class_243 pos) {
        this.pos = pos;
    }

    /** getType */
    public abstract class_240 method_17783();

    /** getPos: the point the ray stopped at. */
    public class_243 method_17784() {
        return pos;
    }

    /** HitResult.Type. */
    public enum class_240 {
        /** MISS */ field_1333,
        /** BLOCK */ field_1332,
        /** ENTITY */ field_1331
    }
}
