package com.example.villagerecruits.entities.ai;

import com.example.villagerecruits.faction.VillageFactionManager;
import com.example.villagerecruits.npcgroups.RangedCombat;
import com.example.villagerecruits.npcgroups.VillageNPCGroupManager;
import com.talhanation.recruits.entities.AbstractRecruitEntity;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.phys.AABB;

/**
 * Village defence (every village recruit): fights enemies that come within {@code radius} of its
 * village centre, keeps its own enemy target while that stays within twice the radius, and lets go
 * beyond. Enemies are what {@link FactionTargeting#isEnemy} says.
 */
public class VillageDefendGoal extends Goal {

    /** Ticks between enemy scans and between re-paths toward the enemy. */
    private static final int SCAN_TICKS = 10;

    private final AbstractRecruitEntity recruit;
    private final String factionId;
    private final double radius;
    private LivingEntity enemy;
    private int repath;

    public VillageDefendGoal(AbstractRecruitEntity recruit, String factionId, double radius) {
        this.recruit = recruit;
        this.factionId = factionId;
        this.radius = radius;
        m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    /** True on the recruit's scan ticks (staggered by entity id). */
    public static boolean scanDue(AbstractRecruitEntity r) {
        return (r.m_9236_().m_46467_() + r.m_19879_()) % SCAN_TICKS == 0;
    }

    /** Nearest enemy of {@code r} within {@code radius} of {@code around}, or null. */
    public static LivingEntity nearestEnemy(AbstractRecruitEntity r, BlockPos around, double radius) {
        double x = around.m_123341_() + 0.5, y = around.m_123342_(), z = around.m_123343_() + 0.5;
        LivingEntity best = null;
        double bestD = radius * radius;
        for (LivingEntity e : r.m_9236_().m_6443_(LivingEntity.class, new AABB(around).m_82400_(radius),
                e -> FactionTargeting.isEnemy(r, e))) {
            double d = e.m_20275_(x, y, z);
            if (d <= bestD) {
                bestD = d;
                best = e;
            }
        }
        return best;
    }

    /** The recruit's group centre, else its faction's nearest centre, else where it stands. */
    private BlockPos center() {
        BlockPos c = null;
        if (recruit.m_9236_() instanceof ServerLevel level) {
            c = VillageNPCGroupManager.getCenterForRecruit(level, recruit);
            if (c == null) c = VillageFactionManager.getNearestCenterOfFaction(level, VillageFactionManager.getFaction(factionId), recruit.m_20183_());
        }
        return c != null ? c : recruit.m_20183_();
    }

    /** A living enemy still within the leash (twice the radius) around the centre. */
    private boolean holds(LivingEntity t, BlockPos c) {
        double leash = radius * 2;
        return t.m_6084_() && !t.m_213877_() && FactionTargeting.isEnemy(recruit, t)
                && t.m_20275_(c.m_123341_() + 0.5, c.m_123342_(), c.m_123343_() + 0.5) <= leash * leash;
    }

    @Override
    public boolean m_8036_() {
        LivingEntity t = recruit.m_5448_();
        if (t == null && !scanDue(recruit)) return false;
        BlockPos c = center();
        if (t != null && !holds(t, c)) {
            recruit.m_6710_(null); // no longer worth defending against
            t = null;
        }
        if (t == null) t = nearestEnemy(recruit, c, radius);
        enemy = t;
        return t != null;
    }

    @Override
    public boolean m_8045_() {
        return enemy != null && recruit.m_5448_() == enemy && holds(enemy, center());
    }

    @Override
    public void m_8056_() {
        recruit.m_6710_(enemy);
        repath = 0;
    }

    @Override
    public void m_8041_() {
        if (recruit.m_5448_() == enemy) recruit.m_6710_(null);
        recruit.m_21573_().m_26573_();
        enemy = null;
    }

    @Override
    public void m_8037_() {
        repath = engage(recruit, enemy, repath);
    }

    /** Fights the enemy: ranged recruits keep their distance, others close in; returns the re-path countdown. */
    public static int engage(AbstractRecruitEntity r, LivingEntity enemy, int repath) {
        r.m_21563_().m_24960_(enemy, 30f, 30f);
        if (RangedCombat.isRanged(r) && RangedCombat.enabled()) {
            if (!RangedCombat.keepDistance(r, enemy, r.m_9236_().m_46467_())) r.m_6710_(null);
        } else if (--repath <= 0) {
            repath = SCAN_TICKS;
            r.m_21573_().m_26519_(enemy.m_20185_(), enemy.m_20186_(), enemy.m_20189_(), 1.1);
        }
        return repath;
    }
}
