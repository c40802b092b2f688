/*
 * Keeps a per-faction snapshot map that is rebuilt on a server-tick timer and swapped in whole.
 * Readers using get and getAll therefore see either the old map or the new one, complete.
 * forceRecompute runs in two passes. The first groups claimed centres by faction, falling back to
 * remembered centres, and sums garrison sizes per centre. The second compares every pair of
 * factions to fill in enemies, allies, nearby factions and threat. Timing follows the overworld
 * game time against nextCompute, and reset clears both so the next tick recomputes.
 */
package com.example.villagerecruits.assessment;

import com.example.villagerecruits.claim.VillageClaimIntegration;
import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.diplomacy.VillageAutoDiplomacy;
import com.example.villagerecruits.entities.ai.FactionTargeting;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.example.villagerecruits.npcgroups.VillageNPCGroupManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Keeps a fresh FactionAssessment of every known faction for the diplomacy, attack and expansion
 * logic; recomputed on the overworld every few hundred ticks by its own server-tick listener.
 */
@Mod.EventBusSubscriber(modid = "village_recruits")
public final class FactionAssessmentManager {

    /**
     * 200 ticks, ten seconds at the normal 20 ticks per second.
     */
    private static final long INTERVAL = 200;

    /**
     * Replaced as a whole by forceRecompute; once assigned, this code never changes the map, so
     * volatile is enough for readers on other threads.
     */
    private static volatile Map<String, FactionAssessment> byId = Collections.emptyMap();
    /**
     * Starting at the minimum makes the first server tick always recompute.
     */
    private static long nextCompute = Long.MIN_VALUE;

    private FactionAssessmentManager() {}

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Only the END phase counts, so the check runs once per tick, not twice.
        if (event.phase != TickEvent.Phase.END) return;
        ServerLevel level = event.getServer().m_129783_();
        if (level != null && level.m_46467_() >= nextCompute) forceRecompute(level);
    }

    public static FactionAssessment get(String factionId) {
        // A null or unknown id both give null; callers must handle a missing assessment.
        return factionId == null ? null : byId.get(factionId);
    }

    public static Collection<FactionAssessment> getAll() {
        // The view covers the map current at call time; a later recompute swaps in a new map and
        // leaves this view on the old one.
        return Collections.unmodifiableCollection(byId.values());
    }

    /** a's share (0..1) of the two factions' total strength; 0.5 when neither has any. */
    public static double relativeStrength(FactionAssessment a, FactionAssessment b) {
        double sa = a == null ? 0 : a.strength, sb = b == null ? 0 : b.strength;
        // Strengths of 30 and 10 give 0.75 for a; two empty or missing factions give 0.5 rather
        // than dividing by zero.
        return sa + sb <= 0 ? 0.5 : sa / (sa + sb);
    }

    public static void forceRecompute(ServerLevel level) {
        // Scheduling comes first, so a direct call also pushes back the next timed recompute.
        nextCompute = level.m_46467_() + INTERVAL;
        Map<String, List<BlockPos>> claimed = new LinkedHashMap<>();
        // Turns the centre-to-faction map into a faction-to-centres list.
        VillageClaimIntegration.getAllCentersWithFactions(level)
                .forEach((c, id) -> claimed.computeIfAbsent(id, k -> new ArrayList<>()).add(c));

        Map<String, FactionAssessment> next = new LinkedHashMap<>();
        for (VillageFaction f : VillageFactionManager.getAllFactions()) {
            FactionAssessment a = new FactionAssessment(f.id);
            // Claims first, remembered centres otherwise.
            List<BlockPos> cs = claimed.get(f.id);
            // A faction with even one claimed centre uses only its claims; its remembered centres
            // are ignored.
            a.centers.addAll(cs != null ? cs : VillageFactionManager.getAllCentersOfFaction(f));
            a.villageCount = a.centers.size();
            a.centerStrength = new double[a.villageCount];
            for (int i = 0; i < a.villageCount; i++) {
                // Strength = the centre's living garrison, as the troop balancing measures it.
                var g = VillageNPCGroupManager.findVillageGroupNear(level, f.id, a.centers.get(i), 24.0);
                // A centre with no garrison group within 24 blocks counts as strength 0.
                a.centerStrength[i] = g == null ? 0 : VillageNPCGroupManager.pruneAndCountMembers(level, g);
                a.strength += a.centerStrength[i];
            }
            next.put(f.id, a);
        }

        double threatRadius = VRConfig.COMMON.ATTACK_RADIUS.get();
        for (FactionAssessment a : next.values()) {
            double hostile = 0;
            for (FactionAssessment b : next.values()) {
                if (a == b) continue;
                // War is tested first, so a pair counted as enemies is never also listed as
                // allies.
                if (FactionTargeting.atWar(a.factionID, b.factionID)) a.enemies.add(b.factionID);
                else if (FactionTargeting.allied(a.factionID, b.factionID)) a.allies.add(b.factionID);
                // A faction with no centres yields a huge distance and is never nearby.
                if (minDistance(a, b) <= VillageAutoDiplomacy.NEARBY_RADIUS) a.nearbyFactions.add(b.factionID);
                // Threat only comes from enemies; allies and neutrals stop here.
                if (!a.enemies.contains(b.factionID)) continue;
                // Enemy garrisons within striking distance of any of our centres.
                for (int i = 0; i < b.centers.size(); i++) {
                    for (BlockPos own : a.centers) {
                        if (own.m_123331_(b.centers.get(i)) <= threatRadius * threatRadius) {
                            hostile += b.centerStrength[i];
                            // The break counts each enemy centre once, even when it lies near
                            // several of our centres.
                            break;
                        }
                    }
                }
            }
            // A hostile strength of 30 against our 10 gives 0.75; with no garrison of our own, any
            // hostile strength gives 1.
            a.threatLevel = hostile <= 0 ? 0 : hostile / (hostile + a.strength);
        }
        byId = next;
    }

    private static double minDistance(FactionAssessment a, FactionAssessment b) {
        double best = Double.MAX_VALUE;
        for (BlockPos pa : a.centers) {
            for (BlockPos pb : b.centers) best = Math.min(best, pa.m_123331_(pb));
        }
        // Distances are compared squared and only the smallest is rooted.
        return Math.sqrt(best);
    }

    public static void reset() {
        byId = Collections.emptyMap();
        // Resetting to the minimum makes the next server tick rebuild at once.
        nextCompute = Long.MIN_VALUE;
    }
}
