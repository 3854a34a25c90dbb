// Stand-in for Minecraft 1.21.1's BlockHitResult (class_3965), written for the CBD stand-in host.
package net.minecraft;

/** A block hit (block position and the face entered), or a miss, which is a BlockHitResult too. */
public class class_3965 extends class_239 {
    /** A block face, with the offset to the neighbouring block on that side. */
    public enum Side {
        DOWN(0, -1, 0), UP(0, 1, 0), NORTH(0, 0, -1), SOUTH(0, 0, 1), WEST(-1, 0, 0), EAST(1, 0, 0);

        public final int dx, dy, dz;

        Side(int dx, int dy, int dz) {
            this.dx = dx;
            this.dy = dy;
            this.dz = dz;
        }
    }

    public final int blockX, blockY, blockZ;
    public final Side side;
    private final boolean miss;

    public class_3965(class_243 pos, Side side, int blockX, int blockY, int blockZ, boolean miss) {
        super(pos);
        this.side = side;
        this.blockX = blockX;
        this.blockY = blockY;
        this.blockZ = blockZ;
        this.miss = miss;
    }

    /** A miss ending at {@code end}. */
    public static class_3965 miss(class_243 end) {
        return new class_3965(end, Side.UP, (int) Math.floor(end.x), (int) Math.floor(end.y), (int) Math.floor(end.z), true);
    }

    @Override
    public class_240 method_17783() {
        return miss ? class_240.field_1333 : class_240.field_1332;
    }
}
