package com.example.villagerecruits.npcgroups;

import com.talhanation.recruits.entities.AbstractRecruitEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;

/**
 * Moves soldiers between two garrisons of one faction: they join the group at the destination, whose
 * goals then lead them there. The leader and {@code minGarrison} others always stay; soldiers in a
 * fight or on an attack are not taken.
 */
public final class TroopMovementManager {

    /** Horizontal radius within which a centre's garrison group is looked up. */
    private static final double GROUP_RADIUS = 64.0;

    private TroopMovementManager() {}

    /** Moves up to {@code amount} soldiers from {@code from} to {@code to}; returns how many went. */
    public static int moveTroops(ServerLevel level, String factionId, BlockPos from, BlockPos to, int amount, int minGarrison) {
        if (factionId == null || from == null || to == null || amount <= 0) return 0;
        VillageNPCGroupManager.NPCGroup src = VillageNPCGroupManager.findVillageGroupNear(level, factionId, from, GROUP_RADIUS);
        if (src == null) return 0;
        VillageNPCGroupManager.NPCGroup dst = VillageNPCGroupManager.findVillageGroupNear(level, factionId, to, GROUP_RADIUS);
        if (dst == src) return 0;
        BlockPos home = dst != null ? dst.patrolCenter : to;
        int n = Math.min(amount, VillageNPCGroupManager.pruneAndCountMembers(level, src) - Math.max(0, minGarrison) - 1);
        List<UUID> picked = new ArrayList<>();
        // Newest members first; unloaded ones only change garrison and walk over when they load.
        List<UUID> roster = new ArrayList<>(src.members);
        for (int i = roster.size() - 1; i >= 0 && picked.size() < n; i--) {
            UUID id = roster.get(i);
            Entity e = level.m_8791_(id);
            if (id.equals(src.leader) || e instanceof AbstractRecruitEntity r
                    && (r.m_5448_() != null || r.getPersistentData().m_128471_("VR_Attacker"))) continue;
            picked.add(id);
        }
        for (UUID id : picked) {
            VillageNPCGroupManager.removeMember(level, factionId, src.patrolCenter, id);
            VillageNPCGroupManager.addMember(level, factionId, home, id);
            if (level.m_8791_(id) instanceof AbstractRecruitEntity r) {
                r.m_21573_().m_26519_(home.m_123341_() + 0.5, home.m_123342_(), home.m_123343_() + 0.5, 1.0);
            }
        }
        return picked.size();
    }
}
