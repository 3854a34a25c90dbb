// Stand-in for Minecraft 1.21.1's RaycastContext (class_3959), written for the CBD stand-in host.
package net.minecraft;

/** The segment of a block raycast. The stand-in world has only full solid blocks and no fluids, so shape and fluid are ignored. */
public class class_3959 {
    public final class_243 start;
    public final class_243 end;

    /**
     * The entity is dropped too; vanilla keeps it for the shape context.
     */
    public class_3959(class_243 start, class_243 end, class_3960 shape, class_242 fluid, class_1297 entity) {
        this.start = start;
        this.end = end;
    }

    /** ShapeType. */
    public enum class_3960 {
        /** OUTLINE */ field_17559
    }

    /** FluidHandling. */
    public enum class_242 {
        /** NONE */ field_1348
    }
}
