package com.example.villagerecruits.npcgroups;

import com.example.villagerecruits.npcgroups.VillageNPCGroupManager.NPCGroup;
import com.talhanation.recruits.entities.AbstractRecruitEntity;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;

/** Group member without a target: keeps near its group leader, or near the centre when no leader is about. */
public class FollowLeaderGoal extends Goal {

    /** Distances kept to the leader and to the centre; ticks between re-paths. */
    private static final double NEAR_LEADER = 5, NEAR_CENTER = 10;
    private static final int REPATH_TICKS = 10;

    protected final AbstractRecruitEntity recruit;
    protected final String factionId;
    private BlockPos dest;
    private int repath;

    public FollowLeaderGoal(AbstractRecruitEntity recruit, String factionId) {
        this.recruit = recruit;
        this.factionId = factionId;
        m_7021_(EnumSet.of(Goal.Flag.MOVE));
    }

    /** Where to go: the leader or the centre when too far from it, else null. */
    private BlockPos destination() {
        NPCGroup g = VillageNPCGroupManager.groupOf(recruit);
        if (g == null || !factionId.equals(VillageNPCGroupManager.factionOf(g))) return null;
        if (g.leader != null && !g.leader.equals(recruit.m_20148_()) && recruit.m_9236_() instanceof ServerLevel level
                && level.m_8791_(g.leader) instanceof LivingEntity leader && leader.m_6084_()) {
            return recruit.m_20280_(leader) > NEAR_LEADER * NEAR_LEADER ? leader.m_20183_() : null;
        }
        BlockPos c = g.patrolCenter;
        return c != null && recruit.m_20275_(c.m_123341_() + 0.5, c.m_123342_(), c.m_123343_() + 0.5) > NEAR_CENTER * NEAR_CENTER ? c : null;
    }

    @Override
    public boolean m_8036_() {
        // Squads steer their members themselves (VillageSquadManager).
        dest = recruit.m_5448_() == null && !VillageSquadManager.isManaged(recruit.m_20148_()) ? destination() : null;
        return dest != null;
    }

    @Override
    public void m_8056_() {
        repath = 0;
    }

    @Override
    public void m_8041_() {
        recruit.m_21573_().m_26573_();
    }

    @Override
    public void m_8037_() {
        if (dest != null && --repath <= 0) {
            repath = REPATH_TICKS;
            recruit.m_21573_().m_26519_(dest.m_123341_() + 0.5, dest.m_123342_(), dest.m_123343_() + 0.5, 1.0);
        }
    }
}
