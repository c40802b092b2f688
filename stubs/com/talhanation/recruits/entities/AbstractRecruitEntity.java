// Stand-in for Recruits: only what Village Recruits calls.
package com.talhanation.recruits.entities;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.Level;

/** A recruit soldier: it hits its target when in reach (once a second); that is all the combat there is. */
public abstract class AbstractRecruitEntity extends PathfinderMob {

    private static final double REACH_SQR = 9.0;
    private int attackCooldown;

    protected AbstractRecruitEntity(EntityType<? extends AbstractRecruitEntity> type, Level level) {
        super(type, level);
    }

    /** Melee damage of one hit. */
    public float getAttackDamage() {
        return 3;
    }

    @Override
    protected void aiStep() {
        super.aiStep();
        if (attackCooldown > 0) {
            attackCooldown--;
        }
        LivingEntity target = m_5448_();
        if (target != null && target.m_6084_() && attackCooldown == 0 && m_20280_(target) <= REACH_SQR) {
            attack(target, getAttackDamage());
            attackCooldown = 20;
        }
    }
}
