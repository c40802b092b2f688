// Stand-in for Minecraft: only what Village Recruits calls.
package net.minecraft.world.entity.animal;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/** A cow. */
public class Cow extends Animal {

    public Cow(EntityType<? extends Cow> type, Level level) {
        super(type, level);
    }
}
