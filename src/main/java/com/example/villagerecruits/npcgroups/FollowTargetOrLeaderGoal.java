package com.example.villagerecruits.npcgroups;

import com.example.villagerecruits.entities.ai.FactionTargeting;
import com.example.villagerecruits.npcgroups.VillageNPCGroupManager.NPCGroup;
import com.talhanation.recruits.entities.AbstractRecruitEntity;

import net.minecraft.world.entity.LivingEntity;

/**
 * Group member: takes on the group's shared target (VillageDefendGoal then fights it), otherwise
 * follows the leader or goes back to the centre. Each shared target is taken once, so one the
 * recruit let go of is not picked up again.
 */
public class FollowTargetOrLeaderGoal extends FollowLeaderGoal {

    private LivingEntity taken;

    public FollowTargetOrLeaderGoal(AbstractRecruitEntity recruit, String factionId) {
        super(recruit, factionId);
    }

    private LivingEntity shared() {
        NPCGroup g = VillageNPCGroupManager.groupOf(recruit);
        LivingEntity t = g == null ? null : g.sharedTarget;
        return t != null && t != taken && recruit.m_5448_() == null && FactionTargeting.isEnemy(recruit, t) ? t : null;
    }

    @Override
    public boolean m_8036_() {
        return shared() != null || super.m_8036_();
    }

    @Override
    public void m_8037_() {
        LivingEntity t = shared();
        if (t == null) {
            super.m_8037_();
            return;
        }
        taken = t;
        recruit.m_6710_(t);
    }
}
