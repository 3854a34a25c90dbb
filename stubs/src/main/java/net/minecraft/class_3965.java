// Stand-in for Minecraft 1.21.1's BlockHitResult (class_3965), written for the CBD stand-in host.
package net.minecraft;

/** A block hit (block position), or a miss, which is a BlockHitResult too. */
public class class_3965 extends class_239 {
    public final int blockX, blockY, blockZ;
    private final boolean miss;

    public class_3965(class_243 pos, int blockX, int blockY, int blockZ, boolean miss) {
        super(pos);
        this.blockX = blockX;
        this.blockY = blockY;
        this.blockZ = blockZ;
        this.miss = miss;
    }

    /** A miss ending at {@code end}. */
    public static class_3965 miss(class_243 end) {
        // Vanilla's createMissed also takes a side and a block position.
        return new class_3965(end, (int) Math.floor(end.x), (int) Math.floor(end.y), (int) Math.floor(end.z), true);
    }

    @Override
    public class_240 method_17783() {
        return miss ? class_240.field_1333 : class_240.field_1332;
    }
}
