// Stand-in for Minecraft 1.21.1's ProjectileUtil (class_1675), written for the CBD stand-in host.
package net.minecraft;

import java.util.Optional;
import java.util.function.Predicate;

/** Entity raycasts. */
public final class class_1675 {
    private class_1675() {
    }

    /**
     * raycast: the entity nearest to {@code start} (other than {@code source}) that passes {@code predicate},
     * whose box meets {@code box} and is crossed by the segment, strictly nearer than {@code maxDistanceSq}
     * (squared). Null when none.
     */
    public static class_3966 method_18075(class_1297 source, class_243 start, class_243 end, class_238 box,
                                          Predicate<class_1297> predicate, double maxDistanceSq) {
        if (source.world == null) {
            return null;
        }
        class_3966 best = null;
        double bestSq = maxDistanceSq;
        for (class_1297 e : source.world.entities()) {
            class_238 bounds = e.method_5829();
            if (e == source || !bounds.intersects(box) || !predicate.test(e)) {
                continue;
            }
            Optional<class_243> hit = bounds.raycast(start, end);
            if (hit.isPresent()) {
                double sq = start.method_1025(hit.get());
                if (sq < bestSq) {
                    best = new class_3966(e, hit.get());
                    bestSq = sq;
                }
            }
        }
        return best;
    }
}
