// Stand-in for Minecraft: only what Village Recruits calls.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

/** A mob that walks with path finding. */
public abstract class PathfinderMob extends Mob {

    protected PathfinderMob(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
    }
}
