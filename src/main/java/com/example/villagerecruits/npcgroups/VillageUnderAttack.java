package com.example.villagerecruits.npcgroups;

import com.example.villagerecruits.diplomacy.AttackLockManager;
import com.example.villagerecruits.entities.ai.FactionTargeting;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;

/** Whether a village is under attack: its garrison is fighting, its centre is besieged or assaulted, or enemies are in it. */
public final class VillageUnderAttack {

    /** Blocks around the centre that count as the village. */
    private static final double RADIUS = 48;

    private VillageUnderAttack() {}

    public static boolean isUnderAttack(ServerLevel level, String factionId, BlockPos center) {
        if (factionId == null || center == null) return false;
        VillageNPCGroupManager.NPCGroup g = VillageNPCGroupManager.findVillageGroupNear(level, factionId, center, RADIUS);
        if (g != null && g.inCombat) return true;
        // A lock on a centre is held by whoever besieges or assaults it.
        if (AttackLockManager.isContestedByOther(level, center, factionId, level.m_46467_())) return true;
        return !level.m_6443_(LivingEntity.class, new AABB(center).m_82400_(RADIUS),
                e -> e.m_6084_() && FactionTargeting.atWar(factionId, FactionTargeting.factionOf(e))).isEmpty();
    }
}
