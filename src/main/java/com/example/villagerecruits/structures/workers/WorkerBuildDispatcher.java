package com.example.villagerecruits.structures.workers;

import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/** Hands a city-plan building to the village builder (VillageBuilderManager.enactBuild). */
public final class WorkerBuildDispatcher {

    private WorkerBuildDispatcher() {
    }

    /** A player this close (horizontally) to a centre keeps the village online. */
    private static final double ONLINE_RADIUS = 128;

    /** True = the build was started (worker job, or instant placement queued until its chunk loads). */
    public static boolean dispatch(ServerLevel level, String factionId, BlockPos buildPos, WorkerStructureProvider.Chosen chosen) {
        VillageFaction f = VillageFactionManager.getFaction(factionId);
        if (f == null || buildPos == null || chosen == null) return false;
        return VillageBuilderManager.enactBuild(level, f, buildPos, chosen, level.m_46749_(buildPos));
    }

    /** The centre is loaded and a player is near it (the mod's own chunk holds do not count). */
    public static boolean isVillageOnline(ServerLevel level, BlockPos center) {
        if (center == null || !level.m_46749_(center)) return false;
        for (ServerPlayer p : level.m_6907_()) {
            double dx = p.m_20185_() - center.m_123341_(), dz = p.m_20189_() - center.m_123343_();
            if (!p.m_213877_() && dx * dx + dz * dz <= ONLINE_RADIUS * ONLINE_RADIUS) return true;
        }
        return false;
    }
}
