package com.example.villagerecruits.npcgroups;

import com.talhanation.recruits.entities.AbstractRecruitEntity;

import net.minecraft.server.level.ServerLevel;

/** Marks a newly elected group leader ("VR_VillageLeader": its gear is never dropped) and equips it. */
public final class LeaderEnhancementManager {

    private LeaderEnhancementManager() {}

    public static void onLeaderPromoted(ServerLevel level, AbstractRecruitEntity recruit) {
        recruit.getPersistentData().m_128379_("VR_VillageLeader", true);
        EliteRecruitManager.distinguish(recruit, "Village Leader");
    }
}
