// Stand-in for Minecraft: only what Village Recruits calls.
package net.minecraft.world.entity.animal;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/** A sheep. */
public class Sheep extends Animal {

    public Sheep(EntityType<? extends Sheep> type, Level level) {
        super(type, level);
    }
}
