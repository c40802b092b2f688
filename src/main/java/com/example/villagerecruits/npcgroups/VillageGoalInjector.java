package com.example.villagerecruits.npcgroups;

import com.example.villagerecruits.entities.ai.VillageDefendGoal;
import com.example.villagerecruits.npcgroups.VillageNPCGroupManager.NPCGroup;
import com.talhanation.recruits.entities.AbstractRecruitEntity;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.goal.WrappedGoal;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Gives village recruits the goals of their role in their NPC group: everyone defends the centre,
 * the leader patrols and forwards its target, the others follow the leader or the group's target.
 */
@Mod.EventBusSubscriber(modid = "village_recruits")
public final class VillageGoalInjector {

    private VillageGoalInjector() {}

    /** Radius around the centre that every village recruit defends. */
    private static final double DEFEND_RADIUS = 24.0;

    /** Sets the goals for the recruit's current role; nothing when it already has them. */
    public static void applyVillageGoals(AbstractRecruitEntity recruit, String factionId) {
        if (!(recruit.m_9236_() instanceof ServerLevel level) || factionId == null) return;
        NPCGroup g = VillageNPCGroupManager.getGroupForRecruit(level, recruit.m_20148_());
        if (g == null) return;
        boolean leader = recruit.m_20148_().equals(g.leader);
        recruit.getPersistentData().m_128379_("VR_SanityFixed", true);
        for (WrappedGoal w : recruit.f_21345_.m_148105_()) {
            if (leader ? w.m_26015_() instanceof PatrolVillageGoal : w.m_26015_() instanceof FollowTargetOrLeaderGoal) return;
        }
        VillageNPCGroupManager.removeVillageGoals(recruit);
        recruit.f_21345_.m_25352_(2, new VillageDefendGoal(recruit, factionId, DEFEND_RADIUS));
        if (leader) {
            recruit.f_21345_.m_25352_(1, new PatrolVillageGoal(recruit, factionId));
            recruit.f_21346_.m_25352_(0, new LeaderTargetForwarderGoal(recruit, factionId));
        } else {
            recruit.f_21345_.m_25352_(2, new FollowTargetOrLeaderGoal(recruit, factionId));
        }
    }

    /**
     * Goals are not saved: group members get theirs back when they (re)join the level. Runs after
     * the spawn handler, which elects a joining leader before the entity is in the level.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onRecruitJoin(EntityJoinLevelEvent event) {
        if (!(event.getEntity() instanceof AbstractRecruitEntity recruit) || !(event.getLevel() instanceof ServerLevel level)) return;
        if (recruit.getIsOwned()) return;
        NPCGroup g = VillageNPCGroupManager.getGroupForRecruit(level, recruit.m_20148_());
        if (g == null) return;
        if (recruit.m_20148_().equals(g.leader) && !recruit.getPersistentData().m_128471_("VR_VillageLeader")) {
            LeaderEnhancementManager.onLeaderPromoted(level, recruit);
        }
        applyVillageGoals(recruit, VillageNPCGroupManager.factionOf(g));
    }
}
