// Stand-in for Minecraft: only what Village Recruits calls.
package net.minecraft.world.level.entity;

/** Iterates a level's loaded entities. */
public interface LevelEntityGetter<T> {

    /** getAll */
    Iterable<T> m_142273_();
}
