// Stand-in for Recruits: only what Village Recruits calls.
package com.talhanation.recruits.util;

import com.talhanation.recruits.entities.AbstractRecruitEntity;

import net.minecraft.world.entity.LivingEntity;

/** Melee helpers. */
public final class AttackUtil {

    private AttackUtil() {
    }

    /** Squared reach of the recruit's attack. */
    public static double getAttackReachSqr(AbstractRecruitEntity recruit) { return recruit.getAttackReachSqr(); }

    /** Hits the target now, unless the recruit's attack cooldown is running. */
    public static void performAttack(AbstractRecruitEntity recruit, LivingEntity target) { recruit.performAttack(target); }
}
