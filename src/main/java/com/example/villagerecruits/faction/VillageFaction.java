package com.example.villagerecruits.faction;

import com.example.villagerecruits.claim.VillageClaimIntegration;
import com.example.villagerecruits.economy.materials.ResourceFamily;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

/**
 * One faction known to the village system (AI village, rebel or player faction): its
 * centres, roster and stock. Kept in VillageFactionManager, persisted by
 * VillageFactionSaveData.
 */
public class VillageFaction {

    /** Faction id = scoreboard team name = Recruits faction id. */
    public final String id;
    /** Capital; null once lost. */
    public BlockPos center;
    /** Position the centre was derived from. */
    public BlockPos rootBed;
    public boolean centerLocked;
    /** Starting roads laid. */
    public boolean roadsGenerated;
    /** Further centres (settlements, conquests), in order of acquisition. */
    public final List<BlockPos> additionalCenters = new ArrayList<>();
    public final Set<UUID> recruits = new LinkedHashSet<>();
    /** Banked build materials and the pending physical-stock ledger. */
    public final Map<ResourceFamily, Integer> materials = new EnumMap<>(ResourceFamily.class);
    public final Map<ResourceFamily, Integer> pendingMaterials = new EnumMap<>(ResourceFamily.class);
    /** Equipment commodities by id ("iron_ingot", "food_grain", ...). */
    public final Map<String, Integer> oreCounts = new HashMap<>();
    /** Recruits drafted but not yet spawned, per centre key. */
    public final Map<Long, Integer> pendingRecruits = new HashMap<>();
    public int expansionPoints;
    public int economyPoints;
    /** Special faction display name and type id; null for ordinary factions. */
    public String specialName;
    public String specialType;
    /** Per-faction tick offsets, -1 until drawn (not saved). */
    public int buildOffset = -1;
    public int autoFixOffset = -1;

    public VillageFaction(String id) {
        this.id = id;
    }

    /** Chunk-column key of a centre: chunk x in the high half, chunk z in the low half. */
    public static long centerKey(BlockPos pos) {
        return ((long) (pos.m_123341_() >> 4) << 32) | ((pos.m_123343_() >> 4) & 0xFFFFFFFFL);
    }

    public void addRecruit(UUID recruit) {
        if (recruit != null) recruits.add(recruit);
    }

    public void removeRecruit(UUID recruit) {
        recruits.remove(recruit);
    }

    /** Nothing left: no centre, no recruits and no claim. */
    public boolean isCompletelyEmpty(ServerLevel level) {
        return center == null && additionalCenters.isEmpty() && recruits.isEmpty()
                && !VillageClaimIntegration.hasClaim(level, id);
    }

    public int getPendingRecruits(BlockPos center) {
        return center == null ? 0 : pendingRecruits.getOrDefault(centerKey(center), 0);
    }
}
