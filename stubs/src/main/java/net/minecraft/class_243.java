// Stand-in for Minecraft 1.21.1's Vec3d (class_243), written for the CBD stand-in host.
package net.minecraft;

/** An immutable 3D vector or point. */
public class class_243 {
    public static final class_243 ZERO = new class_243(0, 0, 0);

    public final double x;
    public final double y;
    public final double z;

    public class_243(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** add */
    public class_243 method_1019(class_243 o) {
        return add(o.x, o.y, o.z);
    }

    public class_243 add(double dx, double dy, double dz) {
        return new class_243(x + dx, y + dy, z + dz);
    }

    public class_243 subtract(class_243 o) {
        return new class_243(x - o.x, y - o.y, z - o.z);
    }

    /** multiply */
    public class_243 method_1021(double f) {
        return new class_243(x * f, y * f, z * f);
    }

    /** squaredDistanceTo */
    public double method_1025(class_243 o) {
        return subtract(o).method_1027();
    }

    /** lengthSquared */
    public double method_1027() {
        return dot(this);
    }

    /** normalize; a near-zero vector gives {@link #ZERO}. */
    public class_243 method_1029() {
        double len = Math.sqrt(method_1027());
        return len < 1.0e-4 ? ZERO : method_1021(1.0 / len);
    }

    public double dot(class_243 o) {
        return x * o.x + y * o.y + z * o.z;
    }
}
