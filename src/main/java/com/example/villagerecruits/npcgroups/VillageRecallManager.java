package com.example.villagerecruits.npcgroups;

import com.talhanation.recruits.entities.AbstractRecruitEntity;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.levelgen.Heightmap;

/** Calls a village's garrison home: its idle members away from the centre walk back to it. */
public final class VillageRecallManager {

    /** Members within this horizontal distance of the centre are already home. */
    private static final double HOME = 12;

    private VillageRecallManager() {}

    public static void recallToCenter(ServerLevel level, String factionId, BlockPos center) {
        if (factionId == null || center == null) return;
        VillageNPCGroupManager.NPCGroup g = VillageNPCGroupManager.findVillageGroupNear(level, factionId, center, 64.0);
        if (g == null) return;
        BlockPos c = g.patrolCenter;
        int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, c.m_123341_(), c.m_123343_());
        for (UUID id : g.members) {
            if (!(level.m_8791_(id) instanceof AbstractRecruitEntity r) || !r.m_6084_() || r.m_5448_() != null) continue;
            double dx = r.m_20185_() - c.m_123341_(), dz = r.m_20189_() - c.m_123343_();
            if (dx * dx + dz * dz > HOME * HOME) r.m_21573_().m_26519_(c.m_123341_() + 0.5, y, c.m_123343_() + 0.5, 1.1);
        }
    }
}
