package com.example.villagerecruits.npcgroups;

import com.example.villagerecruits.npcgroups.VillageNPCGroupManager.NPCGroup;
import com.example.villagerecruits.util.VRSpawn;
import com.talhanation.recruits.entities.AbstractRecruitEntity;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * Group leader: walks from waypoint to waypoint on a ring around the village centre, pausing at
 * each, while it has no target (the fight goes to VillageDefendGoal).
 */
public class PatrolVillageGoal extends Goal {

    /** Waypoint distance from the centre, and the pause at each waypoint, in ticks. */
    private static final int MIN_RING = 6, MAX_RING = 16, MIN_PAUSE = 40, MAX_PAUSE = 120;

    private final AbstractRecruitEntity recruit;
    private final String factionId;
    private BlockPos center;
    private int pause;

    public PatrolVillageGoal(AbstractRecruitEntity recruit, String factionId) {
        this.recruit = recruit;
        this.factionId = factionId;
        m_7021_(EnumSet.of(Goal.Flag.MOVE));
    }

    @Override
    public boolean m_8036_() {
        if (recruit.m_5448_() != null || VillageSquadManager.isManaged(recruit.m_20148_())) return false; // squads patrol the roads
        NPCGroup g = VillageNPCGroupManager.groupOf(recruit);
        center = g != null && recruit.m_20148_().equals(g.leader) && factionId.equals(VillageNPCGroupManager.factionOf(g))
                ? g.patrolCenter : null;
        return center != null;
    }

    @Override
    public void m_8056_() {
        pause = 0;
    }

    @Override
    public void m_8041_() {
        recruit.m_21573_().m_26573_();
    }

    @Override
    public void m_8037_() {
        if (!recruit.m_21573_().m_26571_() || --pause > 0) return;
        var rnd = recruit.m_217043_();
        double angle = rnd.m_188500_() * Math.PI * 2;
        int dist = MIN_RING + rnd.m_188503_(MAX_RING - MIN_RING + 1);
        BlockPos p = VRSpawn.around(center, dist, angle);
        int y = recruit.m_9236_().m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, p.m_123341_(), p.m_123343_());
        recruit.m_21573_().m_26519_(p.m_123341_() + 0.5, y, p.m_123343_() + 0.5, 0.7);
        pause = MIN_PAUSE + rnd.m_188503_(MAX_PAUSE - MIN_PAUSE + 1);
    }
}
