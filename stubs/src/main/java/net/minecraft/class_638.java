// Stand-in for Minecraft 1.21.1's ClientWorld (class_638), written for the CBD stand-in host.
package net.minecraft;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The client's world: solid flat ground below y = 0, a 2-high pillar at block (-2, 0..1, 2) (front-right of
 * spawn), a 3-wide wall at blocks (-1..1, 0..1, 7) beyond reach straight ahead, and three mobs:
 * "zombie" at (2.0, 0, 2.5) front-left within reach, "pig" at (-1.5, 0, -2.5) behind, "cow" at (0.5, 0, 5.5)
 * ahead beyond entity reach. The player is not in {@link #entities()}.
 */
public class class_638 {
    private final Set<Long> blocks = new HashSet<>();
    private final List<class_1297> entities = new CopyOnWriteArrayList<>();

    public class_638() {
        placeBlock(-2, 0, 2);
        placeBlock(-2, 1, 2);
        for (int x = -1; x <= 1; x++) {
            placeBlock(x, 0, 7);
            placeBlock(x, 1, 7);
        }
        addEntity(new class_1297("zombie", 2.0, 0, 2.5));
        addEntity(new class_1297("pig", -1.5, 0, -2.5, 0.9, 0.9, 0.6));
        addEntity(new class_1297("cow", 0.5, 0, 5.5, 0.9, 1.4, 1.3));
    }

    public List<class_1297> entities() {
        return entities;
    }

    public void addEntity(class_1297 e) {
        e.world = this;
        entities.add(e);
    }

    private static long key(int x, int y, int z) {
        return ((long) x & 0x1FFFFF) << 42 | ((long) y & 0x1FFFFF) << 21 | ((long) z & 0x1FFFFF);
    }

    /** Whether the block at x, y, z is solid: everything below y = 0, plus placed blocks. */
    public boolean isSolid(int x, int y, int z) {
        return y < 0 || blocks.contains(key(x, y, z));
    }

    /** Places a block; false when the space is already solid. */
    public boolean placeBlock(int x, int y, int z) {
        return !isSolid(x, y, z) && blocks.add(key(x, y, z));
    }

    /** Whether any solid block overlaps the box. */
    public boolean collides(class_238 box) {
        for (int x = (int) Math.floor(box.minX); x < Math.ceil(box.maxX); x++) {
            for (int y = (int) Math.floor(box.minY); y < Math.ceil(box.maxY); y++) {
                for (int z = (int) Math.floor(box.minZ); z < Math.ceil(box.maxZ); z++) {
                    if (isSolid(x, y, z)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /** raycast: the first solid block along the context's segment (voxel walk), or a miss at its end. */
    public class_3965 method_17742(class_3959 ctx) {
        // Only the segment is used; the context's shape and fluid modes and its entity are
        // ignored, unlike Minecraft, which applies them.
        class_243 from = ctx.start;
        class_243 to = ctx.end;
        double[] o = {from.x, from.y, from.z};
        double[] d = {to.x - from.x, to.y - from.y, to.z - from.z};
        int[] cell = new int[3];
        int[] step = new int[3];
        double[] tMax = new double[3];
        double[] tDelta = new double[3];
        for (int i = 0; i < 3; i++) {
            cell[i] = (int) Math.floor(o[i]);
            step[i] = d[i] > 0 ? 1 : d[i] < 0 ? -1 : 0;
            tDelta[i] = step[i] == 0 ? Double.POSITIVE_INFINITY : 1.0 / Math.abs(d[i]);
            tMax[i] = step[i] > 0 ? (cell[i] + 1 - o[i]) / d[i]
                    : step[i] < 0 ? (o[i] - cell[i]) / -d[i] : Double.POSITIVE_INFINITY;
        }
        if (isSolid(cell[0], cell[1], cell[2])) {
            return new class_3965(from, cell[0], cell[1], cell[2], false);
        }
        while (true) {
            int axis = tMax[0] <= tMax[1] && tMax[0] <= tMax[2] ? 0 : tMax[1] <= tMax[2] ? 1 : 2;
            double t = tMax[axis];
            if (t > 1) {
                return class_3965.miss(to);
            }
            cell[axis] += step[axis];
            tMax[axis] += tDelta[axis];
            if (isSolid(cell[0], cell[1], cell[2])) {
                return new class_3965(from.add(d[0] * t, d[1] * t, d[2] * t), cell[0], cell[1], cell[2], false);
            }
        }
    }
}
