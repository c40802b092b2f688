/*
 * Gathers what the server sends for the /vr panel: a viewer's village count and points, their
 * material stock, and one map marker per village centre. Village centres come from two sources,
 * the claim integration and the faction manager, and the second is always read while holding
 * FACTION_LOCK. Because both sources can report the same village, positions are merged by
 * horizontal distance against DEDUP_DIST_SQ, with claim centres taken first so they win. All
 * members are static, and no state survives between calls.
 */
package com.example.villagerecruits.network;

import com.example.villagerecruits.claim.VillageClaimIntegration;
import com.example.villagerecruits.economy.materials.ResourceFamily;
import com.example.villagerecruits.economy.materials.VillageMaterialStock;
import com.example.villagerecruits.entities.ai.FactionTargeting;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.example.villagerecruits.npcgroups.VillageNPCGroupManager;
import com.talhanation.recruits.FactionEvents;
import com.talhanation.recruits.entities.AbstractRecruitEntity;
import com.talhanation.recruits.world.RecruitsDiplomacyManager;
import com.talhanation.recruits.world.RecruitsFaction;
import com.talhanation.workers.entities.AbstractWorkerEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.scores.Team;

/**
 * Server-side data extraction for the {@code /vr} panel: overview, materials and map markers,
 * computed from the claim and faction data the server owns.
 */
public final class VRQueries {

    /** Radius around a village centre in which loaded recruits are counted. */
    private static final double LOCAL_RECRUIT_RADIUS = 48.0;

    /** Squared horizontal distance below which two centres count as the same village. */
    public static final long DEDUP_DIST_SQ = 24L * 24L;

    /**
     * Only static queries live here, so no instances are made.
     */
    private VRQueries() {
    }

    /** Team name of the viewing player (the faction id), or null. */
    public static String viewerId(ServerPlayer sp) {
        if (sp == null) return null;
        Team t = sp.m_5647_();
        return t != null ? t.m_5758_() : null;
    }

    /**
     * Recruit count at a village centre: the larger of group membership and loaded recruits
     * nearby, plus the faction's pending recruits for that centre.
     */
    public static int countRecruitsAtCenter(ServerLevel level, String factionId, BlockPos center) {
        int groupCount = 0;
        // The 24-block search radius equals the square root of DEDUP_DIST_SQ (576), so the group
        // must sit at what this class treats as the same centre.
        VillageNPCGroupManager.NPCGroup g = VillageNPCGroupManager.findVillageGroupNear(level, factionId, center, 24.0);
        if (g != null) {
            groupCount = VillageNPCGroupManager.pruneAndCountMembers(level, g);
        }
        int physical = countRecruitsPhysicallyNear(level, factionId, center, LOCAL_RECRUIT_RADIUS);
        VillageFaction f = VillageFactionManager.getFaction(factionId);
        int pending = f != null ? f.getPendingRecruits(center) : 0;
        // Taking the larger count instead of the sum keeps a recruit that is both a group member
        // and nearby from being counted twice; e.g. group 5, nearby 7, pending 2 gives 9.
        return Math.max(groupCount, physical) + pending;
    }

    /**
     * Physical headcount of loaded recruits near a centre whose team matches {@code factionId}.
     */
    public static int countLoadedRecruitsAtCenter(ServerLevel level, String factionId, BlockPos center) {
        // Guards the public entry point so a missing argument yields 0 rather than reaching the
        // entity search.
        if (level == null || factionId == null || center == null) return 0;
        return countRecruitsPhysicallyNear(level, factionId, center, LOCAL_RECRUIT_RADIUS);
    }

    /**
     * Counts living, unowned recruits within {@code radius} whose team is {@code factionId}.
     * Workers and recruits tagged {@code VR_Attacker} are excluded.
     */
    private static int countRecruitsPhysicallyNear(ServerLevel level, String factionId, BlockPos center, double radius) {
        // The search area is an axis-aligned box around the centre block, not a sphere, so
        // recruits near its corners also count.
        AABB box = new AABB(center).m_82400_(radius);
        List<AbstractRecruitEntity> list = level.m_6443_(AbstractRecruitEntity.class, box, r -> {
            if (r == null || !r.m_6084_()) return false;
            if (r instanceof AbstractWorkerEntity) return false;
            if (r.getPersistentData().m_128471_("VR_Attacker")) return false;
            // Any recruit for which FactionTargeting.realOwnerOf returns an owner is left out, so
            // only faction-held recruits are counted.
            if (FactionTargeting.realOwnerOf(r) != null) return false;
            // The team is looked up on the level's scoreboard and then compared to factionId by
            // name.
            Team t = level.m_6188_().m_83500_(r.m_6302_());
            return t != null && factionId.equals(t.m_5758_());
        });
        return list.size();
    }

    /** True iff this server player is the leader of their Recruits faction. */
    public static boolean isTeamLeader(ServerPlayer sp) {
        if (sp == null) return false;
        Team team = sp.m_5647_();
        if (team == null) return false;
        RecruitsFaction rf = FactionEvents.recruitsFactionManager.getFactionByStringID(team.m_5758_());
        if (rf == null) return false;
        // A faction with no recorded leader UUID makes this false for every player.
        UUID leader = rf.getTeamLeaderUUID();
        return leader != null && leader.equals(sp.m_20148_());
    }

    /** /vr overview for one viewer: villages, economy, expansion. */
    public static S2COverviewData buildOverview(ServerLevel level, String viewerId) {
        // With no viewer there is no faction to look up, so the overview is all zeros.
        if (viewerId == null) return new S2COverviewData(0, 0, 0);
        // Claim and manager centres are combined here and may repeat; countDistinctCenters merges
        // them.
        List<BlockPos> centers = new ArrayList<>(ownCenters(level, viewerId));
        int economy = 0;
        int expansion = 0;
        VillageFaction f = VillageFactionManager.getFaction(viewerId);
        if (f != null) {
            economy = f.economyPoints;
            expansion = f.expansionPoints;
        }
        return new S2COverviewData(countDistinctCenters(centers), economy, expansion);
    }

    /** /vr materials rows for the viewer's own faction. */
    public static S2CMaterialsData buildMaterials(ServerLevel level, String viewerId) {
        if (viewerId == null) {
            return new S2CMaterialsData(0, 0, 0, 0, 0, Collections.emptyMap());
        }
        VillageFaction f = VillageFactionManager.getFaction(viewerId);
        if (f == null) {
            return new S2CMaterialsData(0, 0, 0, 0, 0, Collections.emptyMap());
        }
        int wood = VillageMaterialStock.get(f, ResourceFamily.WOOD);
        int stone = VillageMaterialStock.get(f, ResourceFamily.STONE);
        int sand = VillageMaterialStock.get(f, ResourceFamily.SAND);
        int wool = VillageMaterialStock.get(f, ResourceFamily.WOOL);
        // The cap depends on the level as well as the faction, so it is computed here on each call
        // rather than stored.
        int cap = VillageMaterialStock.capFor(level, f);
        // LinkedHashMap keeps the rows in the faction's oreCounts iteration order.
        Map<String, Integer> equipment = new LinkedHashMap<>();
        for (Map.Entry<String, Integer> e : f.oreCounts.entrySet()) {
            // Only non-zero counts are listed.
            if (e.getValue() == null || e.getValue() == 0) continue;
            equipment.put(e.getKey(), e.getValue());
        }
        return new S2CMaterialsData(wood, stone, sand, wool, cap, equipment);
    }

    /**
     * True when pos lies within the dedup distance of any claim or manager centre of the faction,
     * so a slightly offset position still matches.
     */
    public static boolean isOwnCenter(ServerLevel level, String factionId, BlockPos pos) {
        if (factionId == null || pos == null) return false;
        for (BlockPos c : ownCenters(level, factionId)) {
            if (sameCenter(c, pos)) return true;
        }
        return false;
    }

    /** Which faction owns the centre at this position, claims first. */
    public static String factionIdAtCenter(ServerLevel level, BlockPos pos) {
        if (pos == null) return null;
        // Claim centres are checked before faction-manager centres, so a claim owner takes
        // precedence when both sources cover the spot.
        for (Map.Entry<BlockPos, String> e : VillageClaimIntegration.getAllCentersWithFactions(level).entrySet()) {
            if (sameCenter(e.getKey(), pos)) return e.getValue();
        }
        synchronized (VillageFactionManager.FACTION_LOCK) {
            for (VillageFaction f : VillageFactionManager.getAllFactions()) {
                for (BlockPos c : VillageFactionManager.getAllCentersOfFaction(f)) {
                    if (sameCenter(c, pos)) return f.id;
                }
            }
        }
        return null;
    }

    /**
     * Only x and z are compared, so height is ignored; squares are taken as long. Example: (0,0)
     * and (20,10) give 500 < 576, the same centre; (24,0) gives exactly 576, which is distinct.
     */
    private static boolean sameCenter(BlockPos a, BlockPos b) {
        if (a == null || b == null) return false;
        long dx = a.m_123341_() - b.m_123341_();
        long dz = a.m_123343_() - b.m_123343_();
        return dx * dx + dz * dz < DEDUP_DIST_SQ;
    }

    /** All centres owned by a faction, claims first. */
    private static List<BlockPos> ownCenters(ServerLevel level, String factionId) {
        // The list is a fresh copy, so adding manager centres does not touch the claim
        // integration's result; the lock is held only while the manager is read.
        List<BlockPos> centers = new ArrayList<>(VillageClaimIntegration.getCentersForFaction(level, factionId));
        synchronized (VillageFactionManager.FACTION_LOCK) {
            VillageFaction f = VillageFactionManager.getFaction(factionId);
            if (f != null) centers.addAll(VillageFactionManager.getAllCentersOfFaction(f));
        }
        return centers;
    }

    /**
     * Greedy, first come first placed: (0,0), (20,0), (40,0) gives 2, because (20,0) merges into
     * (0,0) and (40,0) is then compared only with (0,0).
     */
    private static int countDistinctCenters(List<BlockPos> centers) {
        List<BlockPos> placed = new ArrayList<>();
        for (BlockPos c : centers) {
            if (c == null) continue;
            boolean dup = false;
            for (BlockPos p : placed) {
                long dx = p.m_123341_() - c.m_123341_();
                long dz = p.m_123343_() - c.m_123343_();
                if (dx * dx + dz * dz < DEDUP_DIST_SQ) { dup = true; break; }
            }
            if (!dup) placed.add(c);
        }
        return placed.size();
    }

    public static S2CMarkerData buildMarkers(ServerLevel level, String viewerId) {
        List<Marker> markers = new ArrayList<>();
        // One placed list spans both passes, so a manager centre near an already drawn claim
        // centre gets no marker of its own.
        List<BlockPos> placed = new ArrayList<>();

        // Claim centres first; later centres within the dedup distance are skipped.
        Map<BlockPos, String> claimCenters = VillageClaimIntegration.getAllCentersWithFactions(level);
        for (Map.Entry<BlockPos, String> e : claimCenters.entrySet()) {
            addMarker(level, viewerId, markers, placed, e.getKey(), e.getValue());
        }
        // Then centres known only to the faction manager.
        synchronized (VillageFactionManager.FACTION_LOCK) {
            for (VillageFaction f : VillageFactionManager.getAllFactions()) {
                for (BlockPos c : VillageFactionManager.getAllCentersOfFaction(f)) {
                    addMarker(level, viewerId, markers, placed, c, f.id);
                }
            }
        }
        return new S2CMarkerData(markers);
    }

    private static void addMarker(ServerLevel level, String viewerId, List<Marker> out,
                                  List<BlockPos> placed, BlockPos center, String factionId) {
        // Rebel factions get a marker only when the claim at that centre names them, so a rebel
        // centre known only to the manager is not drawn.
        if (center == null || factionId == null) return;
        // Rebel village factions are shown only where they own the claim centre themselves.
        if (factionId.startsWith("village_rebel_")
                && !factionId.equals(VillageClaimIntegration.getFactionIdAtClaimCenter(level, center))) {
            return;
        }
        // The same greedy merge as countDistinctCenters, so marker order decides which of two
        // close centres is shown.
        for (BlockPos p : placed) {
            long dx = p.m_123341_() - center.m_123341_();
            long dz = p.m_123343_() - center.m_123343_();
            if (dx * dx + dz * dz < DEDUP_DIST_SQ) return;
        }
        // 0 = own, 1 = enemy, 2 = neutral, 3 = ally
        byte relation;
        // A null viewer has no diplomacy, so every marker is neutral (2) for them.
        if (viewerId != null && factionId.equals(viewerId)) {
            relation = 0;
        } else if (viewerId != null) {
            RecruitsDiplomacyManager.DiplomacyStatus rel = FactionEvents.recruitsDiplomacyManager.getRelation(viewerId, factionId);
            // Any status other than ENEMY or ALLY, including none at all, maps to neutral.
            if (rel == RecruitsDiplomacyManager.DiplomacyStatus.ENEMY) relation = 1;
            else if (rel == RecruitsDiplomacyManager.DiplomacyStatus.ALLY) relation = 3;
            else relation = 2;
        } else {
            relation = 2;
        }
        int count = countRecruitsAtCenter(level, factionId, center);
        out.add(new Marker(center, factionId, count, relation, isCapital(factionId, center)));
        // The centre is recorded only after its marker is added, so rejected centres never block
        // later ones.
        placed.add(center);
    }

    /** True if the centre lies at the faction's main centre. */
    private static boolean isCapital(String factionId, BlockPos center) {
        VillageFaction f = VillageFactionManager.getFaction(factionId);
        // A faction with no main centre has no capital marker.
        if (f == null || f.center == null || center == null) return false;
        long dx = f.center.m_123341_() - center.m_123341_();
        long dz = f.center.m_123343_() - center.m_123343_();
        return dx * dx + dz * dz < DEDUP_DIST_SQ;
    }
}
