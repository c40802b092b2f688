// Stand-in for Minecraft: only what Village Recruits calls.
package net.minecraft.world.level;

import java.util.List;
import java.util.function.Predicate;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;

/** Entity lookups. */
public interface EntityGetter {

    /** getEntitiesOfClass with a filter */
    <T extends Entity> List<T> m_6443_(Class<T> type, AABB box, Predicate<? super T> filter);

    /** players */
    List<? extends Player> m_6907_();

    /** getEntitiesOfClass */
    default <T extends Entity> List<T> m_45976_(Class<T> type, AABB box) {
        return m_6443_(type, box, e -> true);
    }

    /** hasNearbyAlivePlayer */
    default boolean m_45914_(double x, double y, double z, double range) {
        for (Player p : m_6907_()) {
            // A negative range still limits distance here; Minecraft treats a negative range as
            // unlimited.
            if (p.m_6084_() && !p.m_5833_() && p.m_20275_(x, y, z) < range * range) {
                return true;
            }
        }
        return false;
    }
}
