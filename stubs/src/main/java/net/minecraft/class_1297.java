// Stand-in for Minecraft 1.21.1's Entity (class_1297), written for the CBD stand-in host.
package net.minecraft;

/** An entity: a position (feet centre), a box of its width and height, a view direction and a hit counter. */
public class class_1297 {
    private static int nextId = 1;

    public final int id = nextId++;
    public final String name;
    public class_638 world;
    public double x, y, z;
    /** Degrees; yaw 0 faces +Z, 90 faces -X; pitch +90 looks straight down. */
    public float yaw, pitch;
    public final double width, height, eyeHeight;
    public boolean onGround = true;
    public boolean spectator;
    public boolean pickable = true;
    /** How many times the client's attack hit this entity. */
    public int hurtCount;

    public class_1297(String name, double x, double y, double z, double width, double height, double eyeHeight) {
        this.name = name;
        this.x = x;
        this.y = y;
        this.z = z;
        this.width = width;
        this.height = height;
        this.eyeHeight = eyeHeight;
    }

    /** A 0.6 x 1.8 mob standing at the given feet position. */
    public class_1297(String name, double x, double y, double z) {
        this(name, x, y, z, 0.6, 1.8, 1.62);
    }

    /** getBoundingBox */
    public class_238 method_5829() {
        double h = width / 2;
        return new class_238(x - h, y, z - h, x + h, y + height, z + h);
    }

    /** isSpectator */
    public boolean method_7325() {
        return spectator;
    }

    /** canHit */
    public boolean method_5863() {
        // Entities here are pickable by default; the game's Entity returns false unless a subclass
        // overrides it.
        return pickable;
    }

    /** isOnGround */
    public boolean method_24828() {
        return onGround;
    }

    public class_243 pos() {
        return new class_243(x, y, z);
    }

    public class_243 eyePos() {
        return new class_243(x, y + eyeHeight, z);
    }

    /** Unit vector the entity looks along. */
    public class_243 lookVec() {
        double yawRad = Math.toRadians(yaw);
        double pitchRad = Math.toRadians(pitch);
        double c = Math.cos(pitchRad);
        return new class_243(-Math.sin(yawRad) * c, -Math.sin(pitchRad), Math.cos(yawRad) * c);
    }

    @Override
    public String toString() {
        return name + "#" + id + " at " + x + ", " + y + ", " + z;
    }
}
