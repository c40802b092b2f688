// Stand-in for Minecraft: only what Village Recruits calls.
package net.minecraft.world.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;

/** A mob that grows up: negative age is a baby counting up to 0, positive age a breeding cooldown counting down. */
public abstract class AgeableMob extends PathfinderMob {

    private int age;

    protected AgeableMob(EntityType<? extends AgeableMob> type, Level level) {
        super(type, level);
    }

    /** getAge */
    public int m_146764_() {
        return age;
    }

    /** setAge */
    public void m_146762_(int age) {
        this.age = age;
    }

    /** isBaby */
    @Override
    public boolean m_6162_() {
        return age < 0;
    }

    @Override
    protected void aiStep() {
        super.aiStep();
        if (age < 0) {
            age++;
        } else if (age > 0) {
            age--;
        }
    }

    @Override
    protected void saveExtra(CompoundTag tag) {
        super.saveExtra(tag);
        // Saved as AgeTicks, not vanilla's Age, which this Entity uses for tickCount.
        tag.m_128405_("AgeTicks", age);
    }

    @Override
    protected void loadExtra(CompoundTag tag) {
        super.loadExtra(tag);
        age = tag.m_128451_("AgeTicks");
    }
}
