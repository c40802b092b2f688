/*
 * Keeps a group's shared target in step with its leader's target. When the leader has no target,
 * it may pick the nearest enemy within WATCH_RADIUS. While the leader's target is an enemy, that
 * target is published to the group, with an alert each time it changes.
 */
package com.example.villagerecruits.npcgroups;

import com.example.villagerecruits.announce.VillageEnemyAlert;
import com.example.villagerecruits.entities.ai.FactionTargeting;
import com.example.villagerecruits.entities.ai.VillageDefendGoal;
import com.example.villagerecruits.npcgroups.VillageNPCGroupManager.NPCGroup;
import com.talhanation.recruits.entities.AbstractRecruitEntity;

import java.util.EnumSet;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;

/**
 * Group leader (target selector): watches for enemies around itself while it has no target, and
 * forwards its target to the group as {@code sharedTarget}, clearing it once the leader lets go.
 */
public class LeaderTargetForwarderGoal extends Goal {

    /** Radius around the leader it watches for enemies. */
    private static final double WATCH_RADIUS = 16;

    private final AbstractRecruitEntity recruit;
    private final String factionId;
    private NPCGroup group;

    public LeaderTargetForwarderGoal(AbstractRecruitEntity recruit, String factionId) {
        this.recruit = recruit;
        this.factionId = factionId;
        m_7021_(EnumSet.of(Goal.Flag.TARGET));
    }

    @Override
    public boolean m_8036_() {
        NPCGroup g = VillageNPCGroupManager.groupOf(recruit);
        // Runs only for the group's leader, and only in the same faction. The matching group is
        // kept in the field for the per-tick method.
        group = g != null && recruit.m_20148_().equals(g.leader) && factionId.equals(VillageNPCGroupManager.factionOf(g)) ? g : null;
        return group != null;
    }

    @Override
    public void m_8037_() {
        LivingEntity t = recruit.m_5448_();
        // The scan runs only when VillageDefendGoal.scanDue allows it, not on every tick.
        if (t == null && VillageDefendGoal.scanDue(recruit)) {
            t = VillageDefendGoal.nearestEnemy(recruit, recruit.m_20183_(), WATCH_RADIUS);
            if (t != null) recruit.m_6710_(t);
        }
        if (t != null && FactionTargeting.isEnemy(recruit, t)) {
            // The alert and the targetFinder update fire only when the shared target changes, not
            // on every tick.
            if (group.sharedTarget != t) {
                group.sharedTarget = t;
                group.targetFinder = recruit.m_20148_();
                if (recruit.m_9236_() instanceof ServerLevel level) VillageEnemyAlert.onDetected(level, group, t);
            }
            group.inCombat = true;
        } else if (recruit.m_20148_().equals(group.targetFinder)) {
            group.sharedTarget = null;
            group.targetFinder = null;
            group.inCombat = false;
        }
    }
}
