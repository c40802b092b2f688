package com.example.villagerecruits.special;

import com.example.villagerecruits.claim.VillageClaimIntegration;
import com.example.villagerecruits.data.VillageCenterOwnershipData;
import com.example.villagerecruits.data.VillageFactionSaveData;
import com.example.villagerecruits.faction.VillageBannerPainter;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

/** New settlements of a special type whose names are used up join an existing faction of that type. */
public final class SpecialFactionColony {

    private SpecialFactionColony() {}

    /** The faction of this type with a centre nearest to {@code center}, or null. */
    public static VillageFaction hostFor(SpecialFactionType type, BlockPos center) {
        if (type == null || center == null) return null;
        VillageFaction best = null;
        double bestDist = Double.MAX_VALUE;
        for (VillageFaction f : VillageFactionManager.getAllFactions()) {
            if (!type.id().equals(f.specialType)) continue;
            for (BlockPos c : VillageFactionManager.getAllCentersOfFaction(f)) {
                double d = c.m_123331_(center);
                if (d < bestDist) {
                    bestDist = d;
                    best = f;
                }
            }
        }
        return best;
    }

    /** Claims {@code center} for the host as a further centre, as a finished expansion does. */
    public static boolean adopt(ServerLevel level, VillageFaction host, BlockPos center) {
        if (host == null || center == null
                || !VillageClaimIntegration.createVillageClaimAt(level, host, center)) return false;
        if (!VillageFactionManager.isKnownCenterOfFaction(host, center)) host.additionalCenters.add(center);
        VillageCenterOwnershipData.get(level).setOwner(center, host.id);
        VillageFactionSaveData.get(level).m_77762_();
        VillageFactionManager.layStartingRoadsIfNewVillage(level, host, center);
        VillageBannerPainter.paint(level, center, host.id);
        return true;
    }
}
