/*
 * Runs faction village expansion: on a periodic server tick, one eligible faction picks a spot
 * near one of its populated center groups, teleports a share of its recruits there as settlers,
 * pays expansion points and gets a pending entry with a ready time. Every tick, pending entries in
 * VillageExpansionData are resolved. When the ready time passes, a claim and a tower spawner are
 * placed at the spot's chunk center. When all settlers are killed, the entry is dropped and
 * players are told. Per-faction cooldowns and failure counts live only in the static maps, while
 * pending entries are saved. forceExpansionForFaction and expandToSpot run the same flow on
 * demand.
 */
package com.example.villagerecruits.expansion;

import com.example.villagerecruits.ModBlocks;
import com.example.villagerecruits.assessment.FactionAssessment;
import com.example.villagerecruits.assessment.FactionAssessmentManager;
import com.example.villagerecruits.blocks.TowerSpawnerBlockEntity;
import com.example.villagerecruits.claim.VillageClaimIntegration;
import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.data.VillageCenterOwnershipData;
import com.example.villagerecruits.data.VillageExpansionData;
import com.example.villagerecruits.data.VillageFactionSaveData;
import com.example.villagerecruits.faction.PlayerAutoOrders;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.example.villagerecruits.npcgroups.VillageNPCGroupManager;
import com.example.villagerecruits.structures.RoadTaskAsync;
import com.example.villagerecruits.structures.cityplan.CityRoadPlanner;
import com.example.villagerecruits.world.OfflineActionThrottle;
import com.example.villagerecruits.world.VillageChunkLoader;
import com.talhanation.recruits.ClaimEvents;
import com.talhanation.recruits.entities.AbstractRecruitEntity;
import com.talhanation.recruits.world.RecruitsClaim;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.scores.PlayerTeam;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "village_recruits")
public class VillageExpansionManager {

    /**
     * tryStartExpansions runs only when tickCounter is a multiple of this, e.g. on counted ticks
     * 200, 400, 600; the counter only advances while expansion is enabled.
     */
    private static final int START_INTERVAL = 200;
    /**
     * Number of random candidate points findSettleSpot samples before returning its best result or
     * null.
     */
    private static final int SPOT_ATTEMPTS = 24;
    /**
     * An automatic attempt needs this many living, loaded, non-leader recruits both before
     * teleporting and among those actually teleported.
     */
    private static final int MIN_LOADED_SETTLERS = 4;
    /**
     * Once a faction is chosen for an attempt it is skipped for this many ticks, whether the
     * attempt succeeds or not.
     */
    private static final long ATTEMPT_COOLDOWN = 1200L;
    /**
     * After any faction's attempt no faction is searched until nextGlobalSearch; being in memory
     * only, it starts at 0 and reset sets it back to 0.
     */
    private static final long GLOBAL_SEARCH_COOLDOWN = 600L;
    private static long nextGlobalSearch = 0L;
    /**
     * Three failures in a row replace the normal cooldown with FAILED_BACKOFF ticks and restart
     * the count.
     */
    private static final int MAX_FAILED_ATTEMPTS = 3;
    private static final long FAILED_BACKOFF = 12000L;
    /**
     * Minimum ticks between repeated countdown broadcasts for one pending expansion, tracked per
     * entry in lastNotifyTick.
     */
    private static final long NOTIFY_INTERVAL = 200L;
    private static int tickCounter = 0;
    /**
     * Re-entry guard: a tick handler call that arrives while another is still running returns at
     * once.
     */
    private static boolean running = false;
    /**
     * Keyed by faction id; a faction with no entry reads as 0 and is eligible at once.
     */
    private static final Map<String, Long> NEXT_ATTEMPT = new HashMap<>();
    private static final Map<String, Integer> FAILED_ATTEMPTS = new HashMap<>();
    /**
     * Settler share runs linearly from SETTLER_FRAC_MAX at SETTLER_NEAR blocks or closer to an
     * enemy center down to SETTLER_FRAC_MIN at SETTLER_FAR blocks or farther.
     */
    private static final double SETTLER_FRAC_MIN = 0.20;
    private static final double SETTLER_FRAC_MAX = 0.35;
    private static final double SETTLER_NEAR = 200.0;
    private static final double SETTLER_FAR = 800.0;

    /**
     * Clears only the in-memory cooldown state; saved pending expansions and tickCounter are left
     * as they are.
     */
    public static void reset() {
        NEXT_ATTEMPT.clear();
        FAILED_ATTEMPTS.clear();
        nextGlobalSearch = 0L;
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Only the END phase is handled, so the work runs once per server tick.
        if (event.phase != TickEvent.Phase.END) return;
        if (running) return;
        running = true;
        try {
            ServerLevel overworld = event.getServer().m_129783_();
            if (overworld == null) return;
            // Completions run before the enable check, so pending expansions still finish or fail
            // while expansion is switched off.
            processCompletions(overworld);
            if (!VRConfig.COMMON.EXPANSION_ENABLED.get()) return;
            tickCounter++;
            if (tickCounter % START_INTERVAL != 0) return;
            tryStartExpansions(overworld);
        } finally {
            // Cleared in finally so the early returns above and any thrown exception cannot leave
            // the guard stuck on.
            running = false;
        }
    }

    /**
     * Factions are shuffled so list order favours none; the first faction passing every check gets
     * the attempt, and each path past the cooldown assignment returns, so a call makes at most one
     * attempt.
     */
    private static void tryStartExpansions(ServerLevel level) {
        int cost = VRConfig.COMMON.EXPANSION_COST.get();
        int minMembers = VRConfig.COMMON.EXPANSION_MIN_MEMBERS.get();
        int maxCenters = VRConfig.COMMON.EXPANSION_MAX_CENTERS.get();
        VillageExpansionData expData = VillageExpansionData.get(level);
        long now = level.m_46467_();
        if (now < nextGlobalSearch) return;
        // Pending targets count as centers, so a new spot keeps the minimum distance from sites
        // still under construction.
        Collection<BlockPos> allCenters = centersAndPendingSites(level);
        List<VillageFaction> factions = new ArrayList<>(VillageFactionManager.getAllFactions());
        Collections.shuffle(factions, new Random());
        for (VillageFaction faction : factions) {
            if (faction == null || faction.id == null) continue;
            // Player factions only draw settlers from groups whose center has expansion enabled
            // via PlayerAutoOrders; AI factions may use any center group.
            boolean playerFaction = !VillageFactionManager.isAiVillageFaction(faction.id);
            if (faction.id.startsWith("village_rebel_")) continue;
            if (faction.expansionPoints < cost) continue;
            // A faction can have at most one automatic expansion pending at a time.
            if (expData.hasPendingFor(faction.id)) continue;
            if (now < NEXT_ATTEMPT.getOrDefault(faction.id, 0L)) continue;
            FactionAssessment self = FactionAssessmentManager.get(faction.id);
            // With the safety requirement on, a faction that has no assessment is treated as
            // unsafe and skipped.
            if (VRConfig.COMMON.EXPANSION_REQUIRE_SAFE.get() &&
                    (self == null || self.threatLevel > VRConfig.COMMON.EXPANSION_MAX_THREAT.get())) continue;
            // A maxCenters of zero or less means no limit on how many centers a faction may hold.
            if (maxCenters > 0) {
                int centersCount = VillageClaimIntegration.getCentersForFaction(level, faction.id).size();
                if (centersCount >= maxCenters) continue;
            }
            VillageNPCGroupManager.NPCGroup group = pickPopulatedGroup(level, faction.id, minMembers, playerFaction);
            if (group == null) continue;
            BlockPos origin = (group.patrolCenter != null) ? group.patrolCenter : faction.center;
            if (origin == null) continue;
            if (VRConfig.COMMON.OFFLINE_EXPANSION_LOADING_ENABLED.get() &&
                    !OfflineActionThrottle.canStart(level, OfflineActionThrottle.Kind.WORLD, origin)) continue;
            List<BlockPos> enemyCenters = collectEnemyCenters(self);
            // Cooldowns are set before the spot search, so a failed search still uses up this
            // faction's turn and delays the global search.
            NEXT_ATTEMPT.put(faction.id, now + ATTEMPT_COOLDOWN);
            nextGlobalSearch = now + GLOBAL_SEARCH_COOLDOWN;
            BlockPos spot = findSettleSpot(level, origin, allCenters, enemyCenters);
            // Returning instead of continuing means no other faction is tried until the next
            // global search.
            if (spot == null) {
                noteFailedAttempt(faction.id, now);
                return;
            }
            if (VRConfig.COMMON.OFFLINE_EXPANSION_LOADING_ENABLED.get()) {
                // Holds the origin chunks for 2400 ticks so group members can be found loaded by
                // loadedSettlers and teleportSettlers.
                VillageChunkLoader.hold(level, origin, 2400L, "expansion: gathering settlers at origin (VillageExpansionManager)");
                OfflineActionThrottle.noteStarted(level, OfflineActionThrottle.Kind.WORLD, origin);
            }
            if (loadedSettlers(level, group) < MIN_LOADED_SETTLERS) {
                noteFailedAttempt(faction.id, now);
                return;
            }
            // The automatic count is passed as commandedSettlers, so teleportSettlers uses it
            // instead of the config fraction; it is never below 4.
            int autoSettlers = autoSettlerCount(group, spot, enemyCenters);
            List<UUID> sent = teleportSettlers(level, group, spot, autoSettlers);
            // Points are charged only once at least MIN_LOADED_SETTLERS recruits were actually
            // moved.
            if (sent.size() < MIN_LOADED_SETTLERS) {
                noteFailedAttempt(faction.id, now);
                return;
            }
            // A success ends the faction's failure streak.
            FAILED_ATTEMPTS.remove(faction.id);
            // The site is held for the whole founding delay plus a 2400-tick margin.
            if (VRConfig.COMMON.OFFLINE_EXPANSION_LOADING_ENABLED.get())
                VillageChunkLoader.hold(level, spot, VRConfig.COMMON.EXPANSION_DELAY_TICKS.get() + 2400L, "expansion: new settlement site (VillageExpansionManager, " + faction.id + ")");
            faction.expansionPoints -= cost;
            VillageFactionSaveData.get(level).m_77762_();
            long ready = level.m_46467_() + VRConfig.COMMON.EXPANSION_DELAY_TICKS.get();
            // The settler ids stored here are what onSettlerDeath and allSettlersDead check to
            // stop the founding.
            VillageExpansionData.Pending p = new VillageExpansionData.Pending(faction.id, spot, ready, new HashSet<>(sent));
            expData.pending.add(p);
            expData.m_77762_();
            notifyNearbyCountdown(level, p);
            return;
        }
    }

    /**
     * Example: the first and second failures only keep the 1200-tick cooldown set earlier; the
     * third replaces it with now + 12000 and removes the count so the next streak starts at zero.
     */
    private static void noteFailedAttempt(String factionId, long now) {
        int fails = FAILED_ATTEMPTS.merge(factionId, 1, Integer::sum);
        if (fails >= MAX_FAILED_ATTEMPTS) {
            NEXT_ATTEMPT.put(factionId, now + FAILED_BACKOFF);
            FAILED_ATTEMPTS.remove(factionId);
        }
    }

    /**
     * On-demand path that bypasses cost, cooldowns, safety, pending and center-limit checks and
     * charges no points. A group needs just one member and need not have expansion enabled.
     * Without a group, the faction center is used as origin and no settlers are sent.
     */
    public static boolean forceExpansionForFaction(ServerLevel level, VillageFaction faction, boolean immediate, Consumer<String> debug) {
        if (faction == null) {
            debug.accept("No faction provided.");
            return false;
        }
        debug.accept("Forcing expansion for faction '" + faction.id + "' (immediate=" + immediate + ").");
        VillageNPCGroupManager.NPCGroup group = pickPopulatedGroup(level, faction.id, 1, false);
        if (group == null) {
            debug.accept("No populated village group found for the faction (loaded settlers required).");
        } else {
            debug.accept("Group chosen: " + group.groupID + " (members=" + group.members.size() + ").");
        }
        // Origin falls back to faction.center when no group was found or the group has no
        // patrolCenter.
        BlockPos origin = (group != null) ? group.patrolCenter : null;
        if (origin == null) origin = faction.center;
        if (origin == null) {
            debug.accept("No origin (patrolCenter/center) available: cannot expand.");
            return false;
        }
        debug.accept("Expansion origin: " + origin + ".");
        Collection<BlockPos> allCenters = centersAndPendingSites(level);
        FactionAssessment self = FactionAssessmentManager.get(faction.id);
        List<BlockPos> enemyCenters = collectEnemyCenters(self);
        debug.accept("Existing centers: " + allCenters.size() + ", known enemy centers: " + enemyCenters.size() + ".");
        debug.accept("Searching for a valid settlement spot (may generate chunks)...");
        BlockPos spot = findSettleSpot(level, origin, allCenters, enemyCenters);
        if (spot == null) {
            debug.accept("No valid spot found (try increasing the search radius or moving).");
            return false;
        }
        debug.accept("Spot found: " + spot + ".");
        List<UUID> sent = new ArrayList<>();
        if (group != null) {
            // The three-argument overload sends a count derived from the config minimum and
            // fraction.
            sent = teleportSettlers(level, group, spot);
            debug.accept("Settlers teleported: " + sent.size() + ".");
        }
        // Immediate mode builds an entry that is ready now and passes it straight to
        // completeExpansion without storing it, so no countdown or settler check applies.
        if (immediate) {
            VillageExpansionData.Pending p = new VillageExpansionData.Pending(faction.id, spot, level.m_46467_());
            if (!completeExpansion(level, p)) {
                debug.accept("The village could not be founded: the area is claimed.");
                return false;
            }
            debug.accept("Expansion COMPLETED immediately: new tower/village @ " + spot + ".");
        } else {
            // If no group was found, the entry has an empty settler set; allSettlersDead returns
            // false for that and no death can empty it, so only the ready time ends it.
            long ready = level.m_46467_() + VRConfig.COMMON.EXPANSION_DELAY_TICKS.get();
            VillageExpansionData expData = VillageExpansionData.get(level);
            VillageExpansionData.Pending p = new VillageExpansionData.Pending(faction.id, spot, ready, new HashSet<>(sent));
            expData.pending.add(p);
            expData.m_77762_();
            notifyNearbyCountdown(level, p);
            debug.accept("Expansion planned: completion at gametime " + ready + " (in ~" + (VRConfig.COMMON.EXPANSION_DELAY_TICKS.get() / 20) + "s).");
        }
        return true;
    }

    public static boolean expandToSpot(ServerLevel level, VillageFaction faction, BlockPos chosenSpot, Consumer<String> debug) {
        // Zero commanded settlers makes teleportSettlers use the config minimum and fraction.
        return expandToSpot(level, faction, chosenSpot, 0, debug);
    }

    /**
     * Checks run cheapest-first: funds, spacing from centers and pending sites, ground at the
     * surface, claims nearby, then settlers. Points are charged only after at least one settler is
     * dispatched, so every rejection costs nothing. Unlike the automatic path, a single settler is
     * enough.
     */
    public static boolean expandToSpot(ServerLevel level, VillageFaction faction, BlockPos chosenSpot, int commandedSettlers, Consumer<String> debug) {
        if (faction == null || chosenSpot == null) {
            debug.accept("Invalid build request.");
            return false;
        }
        int cost = VRConfig.COMMON.EXPANSION_COST.get();
        if (faction.expansionPoints < cost) {
            debug.accept("Not enough expansion funds to build a village (need " + cost + ", have " + faction.expansionPoints + ").");
            return false;
        }
        int x = chosenSpot.m_123341_();
        int z = chosenSpot.m_123343_();
        // Fetches the chunk at chunk coordinates x >> 4, z >> 4 so the height and block lookups
        // below read its real terrain.
        level.m_6325_(x >> 4, z >> 4);
        int minDist = VRConfig.COMMON.EXPANSION_MIN_DISTANCE.get();
        // Squared as a long so large distances cannot overflow, e.g. minDist 300 gives 90000,
        // compared against squared offsets without a square root.
        long minDistSq = (long) minDist * minDist;
        for (BlockPos c : VillageClaimIntegration.getAllCentersWithFactions(level).keySet()) {
            long dx = (x - c.m_123341_());
            long dz = (z - c.m_123343_());
            if (dx * dx + dz * dz < minDistSq) {
                debug.accept("Too close to an existing village (min " + minDist + " blocks).");
                return false;
            }
        }
        for (VillageExpansionData.Pending pend : VillageExpansionData.get(level).pending) {
            if (pend.target == null)
                continue;
            long dx = (x - pend.target.m_123341_());
            long dz = (z - pend.target.m_123343_());
            if (dx * dx + dz * dz < minDistSq) {
                debug.accept("Too close to a village under construction (min " + minDist + " blocks).");
                return false;
            }
        }
        // WORLD_SURFACE gives the height just above the highest non-air block, so y - 1 is the top
        // block the village would stand on.
        int y = level.m_6924_(Heightmap.Types.WORLD_SURFACE, x, z);
        BlockPos ground = new BlockPos(x, y - 1, z);
        BlockState gs = level.m_8055_(ground);
        // Any non-empty fluid state, such as water or lava, rejects the spot.
        if (!gs.m_60819_().m_76178_()) {
            debug.accept("That spot is in water or lava.");
            return false;
        }
        // The top block must have a sturdy upper face to build on.
        if (!gs.m_60783_(level, ground, Direction.UP)) {
            debug.accept("That spot has no solid ground to build on.");
            return false;
        }
        ChunkPos cp = new ChunkPos(new BlockPos(x, y, z));
        if (ClaimEvents.recruitsClaimManager != null) {
            // Scans a 7 by 7 chunk square centered on the spot; any claim inside it rejects the
            // build.
            for (int dx = -3; dx <= 3; dx++) {
                for (int dz = -3; dz <= 3; dz++) {
                    RecruitsClaim existing = ClaimEvents.recruitsClaimManager.getClaim(new ChunkPos(cp.f_45578_ + dx, cp.f_45579_ + dz));
                    if (existing != null) {
                        debug.accept("That area is already claimed by " + existing.getOwnerFactionStringID() + ".");
                        return false;
                    }
                }
            }
        }
        BlockPos buildPos = new BlockPos(x, y, z);
        // Any center group of the faction with a member qualifies here, with or without the
        // expansion toggle.
        VillageNPCGroupManager.NPCGroup group = pickPopulatedGroup(level, faction.id, 1, false);
        if (group == null) {
            debug.accept("No recruits available to send as settlers (need loaded recruits in one of your villages).");
            return false;
        }
        List<UUID> sent = teleportSettlers(level, group, buildPos, commandedSettlers);
        // Nothing has been charged yet, so an empty dispatch simply cancels.
        if (sent.isEmpty()) {
            debug.accept("No recruits could be dispatched as settlers. Build cancelled (no money spent).");
            return false;
        }
        faction.expansionPoints -= cost;
        VillageFactionSaveData.get(level).m_77762_();
        long ready = level.m_46467_() + VRConfig.COMMON.EXPANSION_DELAY_TICKS.get();
        VillageExpansionData expData = VillageExpansionData.get(level);
        VillageExpansionData.Pending p = new VillageExpansionData.Pending(faction.id, buildPos, ready, new HashSet<>(sent));
        expData.pending.add(p);
        expData.m_77762_();
        notifyNearbyCountdown(level, p);
        // Integer division at 20 ticks per second truncates, e.g. 6010 ticks reports 300s.
        long seconds = (VRConfig.COMMON.EXPANSION_DELAY_TICKS.get() / 20L);
        debug.accept("Settlers dispatched (" + sent.size() + "). The village will be founded in ~" + seconds + "s unless the settlers are killed (cost " + cost + ", expansion funds left " + faction.expansionPoints + ").");
        return true;
    }

    /**
     * Uses the iterator so entries can be removed while walking the list. The death check comes
     * first, so a wiped-out expansion fails even if its ready time has already passed.
     */
    private static void processCompletions(ServerLevel level) {
        VillageExpansionData expData = VillageExpansionData.get(level);
        if (expData.pending.isEmpty()) return;
        long now = level.m_46467_();
        Iterator<VillageExpansionData.Pending> it = expData.pending.iterator();
        boolean changed = false;
        while (it.hasNext()) {
            VillageExpansionData.Pending p = it.next();
            if (allSettlersDead(level, p)) {
                announceFailure(level, p);
                it.remove();
                changed = true;
                continue;
            }
            // Until ready, the site chunks are held again each tick and the countdown is
            // rebroadcast once every NOTIFY_INTERVAL ticks.
            if (now < p.readyTime) {
                if (VRConfig.COMMON.OFFLINE_EXPANSION_LOADING_ENABLED.get())
                    VillageChunkLoader.hold(level, p.target, 2400L, "expansion: settlement under construction (VillageExpansionManager, " + p.factionID + ", ready in " + ((p.readyTime - now) / 20L) + "s)");
                if (now - p.lastNotifyTick >= NOTIFY_INTERVAL) {
                    p.lastNotifyTick = now;
                    notifyNearbyCountdown(level, p);
                }
                continue;
            }
            // The entry is removed whether the founding succeeded or was refunded because the land
            // was claimed.
            completeExpansion(level, p);
            it.remove();
            changed = true;
        }
        // The saved data is flagged only once, after all entries were handled.
        if (changed) expData.m_77762_();
    }

    /**
     * Founds the village at the center of the target's chunk, not the exact target: cx = chunkX *
     * 16 + 8, so a target at x = -5 lies in chunk -1 and becomes x = -8. Height comes from
     * MOTION_BLOCKING_NO_LEAVES, so leaves do not lift the tower.
     */
    private static boolean completeExpansion(ServerLevel level, VillageExpansionData.Pending p) {
        VillageFaction faction = VillageFactionManager.getFaction(p.factionID);
        // A faction that no longer exists gets no refund and no messages; the caller still drops
        // the entry.
        if (faction == null) return false;
        BlockPos target = p.target;
        ChunkPos cp = new ChunkPos(target);
        VillageChunkLoader.hold(level, target, 2400L, "expansion: founding the new village (VillageExpansionManager, " + p.factionID + ")");
        int cx = cp.f_45578_ * 16 + 8;
        int cz = cp.f_45579_ * 16 + 8;
        int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, cx, cz);
        BlockPos centerPos = new BlockPos(cx, y, cz);
        // Claim creation decides the outcome; the tower is placed only if it succeeds.
        boolean claimed = VillageClaimIntegration.createVillageClaimAt(level, faction, centerPos);
        if (!claimed) {
            // Claimed by others meanwhile: the settlers go home and a paid settlement is refunded.
            if (!p.settlers.isEmpty()) faction.expansionPoints += VRConfig.COMMON.EXPANSION_COST.get();
            VillageFactionSaveData.get(level).m_77762_();
            for (UUID id : p.settlers) {
                // Only settlers that are loaded at this moment lose their settler tag and hold
                // position.
                if (level.m_8791_(id) instanceof AbstractRecruitEntity r) {
                    r.getPersistentData().m_128473_("VR_Settler");
                    r.setShouldHoldPos(false);
                    r.clearHoldPos();
                }
            }
            MutableComponent msg = Component.m_237113_("[Village] ").m_130940_(ChatFormatting.GOLD)
                    .m_7220_(Component.m_237113_("The land at [" + target.m_123341_() + ", " + target.m_123343_()
                            + "] was claimed before your settlers could found a village there. They return home.").m_130940_(ChatFormatting.RED));
            // Only online members of the scoreboard team named after the faction id are told;
            // without such a team nobody is.
            PlayerTeam team = level.m_6188_().m_83489_(p.factionID);
            for (ServerPlayer sp : level.m_7654_().m_6846_().m_11314_()) {
                if (team != null && team.m_6809_().contains(sp.m_6302_())) sp.m_213846_(msg);
            }
            return false;
        }
        // Avoids adding the same center twice to the faction's extra centers.
        if (!faction.additionalCenters.contains(centerPos)) faction.additionalCenters.add(centerPos);
        VillageCenterOwnershipData.get(level).setOwner(centerPos, p.factionID);
        VillageFactionSaveData.get(level).m_77762_();
        // Flag 3 both updates neighbours and sends the change to clients.
        level.m_7731_(centerPos, ModBlocks.TOWER_SPAWNER.get().m_49966_(), 3);
        TowerSpawnerBlockEntity.markManualPlacement(level, centerPos);
        // The config chooses between a queued terrain-flattening road task and an immediate
        // standalone road cross.
        if (VRConfig.COMMON.ROADS_FLATTEN_TERRAIN.get()) {
            RoadTaskAsync.enqueueRoad(level, centerPos.m_7494_());
        } else {
            CityRoadPlanner.layStandaloneCross(level, centerPos, p.factionID);
        }
        return true;
    }

    /** Living members of the group, its leader aside, that are loaded and could be sent. */
    private static int loadedSettlers(ServerLevel level, VillageNPCGroupManager.NPCGroup group) {
        int n = 0;
        for (UUID id : group.members) {
            // An id that resolves to no loaded recruit fails the instanceof test, so unloaded
            // members are not counted.
            if (!id.equals(group.leader) && level.m_8791_(id) instanceof AbstractRecruitEntity r && !r.m_21224_()) n++;
        }
        return n;
    }

    private static List<BlockPos> centersAndPendingSites(ServerLevel level) {
        // A new list is built so adding pending targets leaves the claim integration's key set
        // alone.
        List<BlockPos> out = new ArrayList<>(VillageClaimIntegration.getAllCentersWithFactions(level).keySet());
        for (VillageExpansionData.Pending p : VillageExpansionData.get(level).pending) {
            if (p.target != null) out.add(p.target);
        }
        return out;
    }

    /**
     * Candidates are non-attack groups whose id starts with "<faction>_center_" and whose member
     * count, leader and unloaded members included, reaches minMembers. One is picked at random
     * with the level's random source, or null when none qualify.
     */
    private static VillageNPCGroupManager.NPCGroup pickPopulatedGroup(ServerLevel level, String factionID, int minMembers, boolean enabledCentersOnly) {
        String prefix = factionID + "_center_";
        List<VillageNPCGroupManager.NPCGroup> candidates = new ArrayList<>();
        for (VillageNPCGroupManager.NPCGroup g : VillageNPCGroupManager.getAllGroups(level).values()) {
            if (g.groupID == null || !g.groupID.startsWith(prefix))
                continue;
            if (g.isAttackGroup || g.members.size() < minMembers)
                continue;
            if (enabledCentersOnly && !PlayerAutoOrders.isExpandEnabled(level, g.patrolCenter))
                continue;
            candidates.add(g);
        }
        if (candidates.isEmpty()) return null;
        return candidates.get(level.f_46441_.m_188503_(candidates.size()));
    }

    /**
     * Collects the centers of every faction listed as an enemy in the assessment; unknown enemies
     * are skipped and a null assessment yields an empty list.
     */
    private static List<BlockPos> collectEnemyCenters(FactionAssessment self) {
        List<BlockPos> result = new ArrayList<>();
        if (self == null) return result;
        for (String enemyID : self.enemies) {
            FactionAssessment def = FactionAssessmentManager.get(enemyID);
            if (def != null) result.addAll(def.centers);
        }
        return result;
    }

    /**
     * Samples points in a ring between minDist and searchRadius around the origin, dropping those
     * too close to centers or natural towers and those without dry, solid ground. Without enemies
     * the first valid point wins; otherwise the best of the first four valid points by enemy
     * distance is returned, or null if none.
     */
    private static BlockPos findSettleSpot(ServerLevel level, BlockPos origin, Collection<BlockPos> allCenters, List<BlockPos> enemyCenters) {
        int minDist = VRConfig.COMMON.EXPANSION_MIN_DISTANCE.get();
        int searchRadius = VRConfig.COMMON.EXPANSION_SEARCH_RADIUS.get();
        // A radius not above minDist is widened, e.g. minDist 300 and radius 250 become 500.
        if (searchRadius <= minDist) searchRadius = minDist + 200;
        long minDistSq = (long) minDist * minDist;
        Double preferredAngle = safeDirection(origin, enemyCenters);
        BlockPos best = null;
        double bestScore = Double.NEGATIVE_INFINITY;
        int validFound = 0;
        for (int attempt = 0; attempt < SPOT_ATTEMPTS; attempt++) {
            double angle;
            if (preferredAngle != null) {
                // Sample within a cone pointing away from the nearest enemy center
                angle = preferredAngle.doubleValue() + (level.f_46441_.m_188500_() - 0.5D) * 2.4D;
            } else {
                angle = level.f_46441_.m_188500_() * Math.PI * 2.0D;
            }
            // Distance is uniform between minDist and searchRadius.
            double dist = minDist + level.f_46441_.m_188500_() * (searchRadius - minDist);
            // Example: angle 0 and dist 400 put the candidate 400 blocks in +x with z unchanged.
            int x = origin.m_123341_() + (int) Math.round(Math.cos(angle) * dist);
            int z = origin.m_123343_() + (int) Math.round(Math.sin(angle) * dist);
            boolean tooClose = false;
            for (BlockPos c : allCenters) {
                long dx = (x - c.m_123341_());
                long dz = (z - c.m_123343_());
                if (dx * dx + dz * dz < minDistSq) { tooClose = true; break; }
            }
            // The cheap distance checks run before any chunk is fetched for terrain.
            if (tooClose)
                continue;
            if (VillageSiteSpacing.naturalTowerNear(level, x, z, minDist))
                continue;
            level.m_6325_(x >> 4, z >> 4);
            int y = level.m_6924_(Heightmap.Types.WORLD_SURFACE, x, z);
            BlockPos ground = new BlockPos(x, y - 1, z);
            BlockState gs = level.m_8055_(ground);
            if (!gs.m_60819_().m_76178_())
                continue;
            if (!gs.m_60783_(level, ground, Direction.UP))
                continue;
            if (enemyCenters == null || enemyCenters.isEmpty()) {
                return new BlockPos(x, y, z);
            }
            // Keep the candidate farthest from any enemy center
            double score = nearestEnemyDistSq(x, z, enemyCenters);
            // Scores are squared distances, so the order matches true distance without a square
            // root.
            if (score > bestScore) {
                bestScore = score;
                best = new BlockPos(x, y, z);
            }
            // Example: if attempts 2, 5, 9 and 11 are valid, the search stops at 11 and returns
            // whichever of those four is farthest from enemies.
            if (++validFound >= 4) return best;
        }
        return best;
    }

    /**
     * Returns the angle pointing from the nearest enemy center toward the origin, e.g. an enemy
     * 100 blocks in -x gives atan2(0, 100) = 0, so sampling heads +x. Null when there are no
     * enemies or the origin sits on the enemy center.
     */
    private static Double safeDirection(BlockPos origin, List<BlockPos> enemyCenters) {
        if (enemyCenters == null || enemyCenters.isEmpty()) {
            return null;
        } else {
            BlockPos nearest = null;
            double bestSq = Double.MAX_VALUE;
            for (BlockPos c : enemyCenters) {
                double d = c.m_123331_(origin);
                if (d < bestSq) { bestSq = d; nearest = c; }
            }
            if (nearest == null) return null;
            double dx = origin.m_123341_() - nearest.m_123341_();
            double dz = origin.m_123343_() - nearest.m_123343_();
            if (dx == 0.0D && dz == 0.0D) return null;
            return Math.atan2(dz, dx);
        }
    }

    /**
     * Squared horizontal distance to the closest enemy center, or Double.MAX_VALUE when there are
     * none.
     */
    private static double nearestEnemyDistSq(int x, int z, List<BlockPos> enemyCenters) {
        if (enemyCenters == null || enemyCenters.isEmpty()) return Double.MAX_VALUE;
        double best = Double.MAX_VALUE;
        for (BlockPos c : enemyCenters) {
            double dx = (x - c.m_123341_());
            double dz = (z - c.m_123343_());
            double d = dx * dx + dz * dz;
            if (d < best) best = d;
        }
        return best;
    }

    /**
     * Example: 21 members give 20 candidates; a spot 500 blocks from the nearest enemy gives
     * 0.275, 20 * 0.275 = 5.5 rounds to 6, clamped to between 4 and 20. The floor of 4 holds even
     * when fewer candidates exist.
     */
    private static int autoSettlerCount(VillageNPCGroupManager.NPCGroup group, BlockPos spot, List<BlockPos> enemyCenters) {
        int candidates = Math.max(0, group.members.size() - 1);
        if (candidates <= 0) return 4;
        double frac = settlerFractionByProximity(spot, enemyCenters);
        int count = (int) Math.round(candidates * frac);
        return Math.max(4, Math.min(count, candidates));
    }

    private static double settlerFractionByProximity(BlockPos spot, List<BlockPos> enemyCenters) {
        if (enemyCenters == null || enemyCenters.isEmpty()) return SETTLER_FRAC_MIN;
        double nearest = Math.sqrt(nearestEnemyDistSq(spot.m_123341_(), spot.m_123343_(), enemyCenters));
        if (nearest <= SETTLER_NEAR) return SETTLER_FRAC_MAX;
        if (nearest >= SETTLER_FAR) return SETTLER_FRAC_MIN;
        // Example: nearest 500 gives t = 0.5 and 0.35 - 0.15 * 0.5 = 0.275.
        double t = (nearest - SETTLER_NEAR) / (SETTLER_FAR - SETTLER_NEAR);
        return SETTLER_FRAC_MAX - (SETTLER_FRAC_MAX - SETTLER_FRAC_MIN) * t;
    }

    private static List<UUID> teleportSettlers(ServerLevel level, VillageNPCGroupManager.NPCGroup group, BlockPos target) {
        return teleportSettlers(level, group, target, 0);
    }

    /**
     * The leader is removed and the rest shuffled, then loaded living recruits are taken in that
     * order until the count is reached; unloaded or dead members are skipped, so fewer may be
     * sent. Each one leaves all groups and village goals, is tagged as a settler with the target
     * stored, and is teleported and held near the target.
     */
    private static List<UUID> teleportSettlers(ServerLevel level, VillageNPCGroupManager.NPCGroup group, BlockPos target, int commandedSettlers) {
        List<UUID> candidates = new ArrayList<>(group.members);
        candidates.remove(group.leader);
        Collections.shuffle(candidates, new Random());
        int count;
        if (commandedSettlers > 0) {
            // A commanded count is clamped to the candidates, e.g. 10 requested with 6 candidates
            // sends at most 6.
            count = Math.max(1, Math.min(commandedSettlers, candidates.size()));
        } else {
            int minSettlers = Math.max(4, VRConfig.COMMON.EXPANSION_MIN_SETTLERS.get());
            double settlerFraction = VRConfig.COMMON.EXPANSION_SETTLER_FRACTION.get();
            // Example: fraction 0.25 with 30 candidates rounds to 8, above the minimum of at least
            // 4.
            count = Math.max(minSettlers, (int) Math.round(candidates.size() * settlerFraction));
        }
        List<UUID> sent = new ArrayList<>();
        for (UUID id : candidates) {
            if (sent.size() >= count) break;
            Entity e = level.m_8791_(id);
            if (e instanceof AbstractRecruitEntity recruit && !recruit.m_21224_()) {
                VillageNPCGroupManager.removeFromAllGroups(level, id);
                VillageNPCGroupManager.removeVillageGoals(recruit);
                recruit.getPersistentData().m_128379_("VR_Settler", true);
                recruit.getPersistentData().m_128405_("VR_SettlerTX", target.m_123341_());
                recruit.getPersistentData().m_128405_("VR_SettlerTY", target.m_123342_());
                recruit.getPersistentData().m_128405_("VR_SettlerTZ", target.m_123343_());
                // Each axis gets an offset in [-3, 3) blocks so settlers do not stack on one
                // block.
                double ox = (level.f_46441_.m_188500_() - 0.5D) * 6.0D;
                double oz = (level.f_46441_.m_188500_() - 0.5D) * 6.0D;
                int sx = target.m_123341_() + (int) Math.round(ox);
                int sz = target.m_123343_() + (int) Math.round(oz);
                int sy = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, sx, sz);
                recruit.m_6021_(sx + 0.5D, sy, sz + 0.5D);
                // Holding position keeps the settler at the site until the founding resolves.
                recruit.setHoldPos(new Vec3(sx + 0.5D, sy, sz + 0.5D));
                recruit.setShouldHoldPos(true);
                sent.add(id);
            }
        }
        return sent;
    }

    @SubscribeEvent
    public static void onSettlerDeath(LivingDeathEvent event) {
        if (event.getEntity() instanceof AbstractRecruitEntity recruit) {
            if (recruit.m_9236_().m_5776_()) return;
            if (!recruit.getPersistentData().m_128471_("VR_Settler")) return;
            ServerLevel level = (ServerLevel) recruit.m_9236_();
            VillageExpansionData expData = VillageExpansionData.get(level);
            if (expData.pending.isEmpty()) return;
            UUID dead = recruit.m_20148_();
            VillageExpansionData.Pending failed = null;
            boolean dirty = false;
            for (VillageExpansionData.Pending p : expData.pending) {
                if (p.settlers.remove(dead)) {
                    dirty = true;
                    if (p.settlers.isEmpty()) failed = p;
                    break;
                }
            }
            if (failed != null) {
                failExpansion(level, failed);
            } else if (dirty) {
                expData.m_77762_();
            }
        }
    }

    /**
     * Polling check alongside the death event. An empty settler set returns false, so settler-less
     * entries never fail here. It is skipped while the target is unloaded, since settlers there
     * resolve to no entity and would look dead.
     */
    private static boolean allSettlersDead(ServerLevel level, VillageExpansionData.Pending p) {
        if (p.settlers.isEmpty())
            return false;
        if (!level.m_46749_(p.target))
            return false;
        for (UUID id : p.settlers) {
            Entity e = level.m_8791_(id);
            // A settler counts as alive only if it is loaded, alive and not removed.
            if (e instanceof AbstractRecruitEntity r && r.m_6084_() && !r.m_213877_()) return false;
        }
        return true;
    }

    /**
     * Removes the entry directly and saves before announcing, since this runs from the death event
     * rather than the completion loop.
     */
    private static void failExpansion(ServerLevel level, VillageExpansionData.Pending p) {
        VillageExpansionData expData = VillageExpansionData.get(level);
        expData.pending.remove(p);
        expData.m_77762_();
        announceFailure(level, p);
    }

    /**
     * Sends two messages: one to players within the notify radius of the site, one to online
     * members of the faction's team wherever they are.
     */
    private static void announceFailure(ServerLevel level, VillageExpansionData.Pending p) {
        Component name = factionDisplayName(level, p.factionID);
        MutableComponent msg = Component.m_237113_("[Village] ").m_130940_(ChatFormatting.GOLD)
                .m_7220_(name)
                .m_7220_(Component.m_237113_("'s new village at [").m_130940_(ChatFormatting.GREEN))
                .m_7220_(Component.m_237113_(p.target.m_123341_() + ", " + p.target.m_123343_()).m_130940_(ChatFormatting.WHITE))
                .m_7220_(Component.m_237113_("] has been stopped — all the settlers were killed.").m_130940_(ChatFormatting.GREEN));
        notifyNearbyPlayers(level, p.target, msg);
        PlayerTeam team = level.m_6188_().m_83489_(p.factionID);
        if (team != null) {
            MutableComponent builderMsg = Component.m_237113_("[Village] ").m_130940_(ChatFormatting.GOLD)
                    .m_7220_(Component.m_237113_("Your settlers at [").m_130940_(ChatFormatting.RED))
                    .m_7220_(Component.m_237113_(p.target.m_123341_() + ", " + p.target.m_123343_()).m_130940_(ChatFormatting.WHITE))
                    .m_7220_(Component.m_237113_("] were wiped out. The new village was not founded.").m_130940_(ChatFormatting.RED));
            for (ServerPlayer sp : level.m_7654_().m_6846_().m_11314_()) {
                if (team.m_6809_().contains(sp.m_6302_())) {
                    sp.m_213846_(builderMsg);
                }
            }
        }
    }

    /**
     * Nothing is sent once the ready time has passed; the seconds shown are truncated.
     */
    private static void notifyNearbyCountdown(ServerLevel level, VillageExpansionData.Pending p) {
        long now = level.m_46467_();
        long remaining = p.readyTime - now;
        if (remaining <= 0L)
            return;
        long seconds = remaining / 20L;
        Component name = factionDisplayName(level, p.factionID);
        MutableComponent msg = Component.m_237113_("[Village] ").m_130940_(ChatFormatting.GOLD)
                .m_7220_(name)
                .m_7220_(Component.m_237113_(" is founding a new village here at [").m_130940_(ChatFormatting.YELLOW))
                .m_7220_(Component.m_237113_(p.target.m_123341_() + ", " + p.target.m_123343_()).m_130940_(ChatFormatting.WHITE))
                .m_7220_(Component.m_237113_("]. " + seconds + "s left — kill the settlers to stop it!").m_130940_(ChatFormatting.YELLOW));
        notifyNearbyPlayers(level, p.target, msg);
    }

    /**
     * A radius of zero or less disables these messages. Only players in this level are checked,
     * comparing their block position's squared distance with the squared radius.
     */
    private static void notifyNearbyPlayers(ServerLevel level, BlockPos center, Component msg) {
        int radius = VRConfig.COMMON.EXPANSION_INTERRUPT_NOTIFY_RADIUS.get();
        if (radius <= 0)
            return;
        long radiusSq = (long) radius * radius;
        for (ServerPlayer sp : level.m_7654_().m_6846_().m_11314_()) {
            if (sp.m_9236_() != level)
                continue;
            if (sp.m_20183_().m_123331_(center) <= radiusSq) {
                sp.m_213846_(msg);
            }
        }
    }

    /**
     * Prefers the display name of the scoreboard team named after the faction id, falling back to
     * the raw id.
     */
    private static Component factionDisplayName(ServerLevel level, String factionID) {
        PlayerTeam team = level.m_6188_().m_83489_(factionID);
        if (team != null)
            return team.m_83364_();
        return Component.m_237113_(factionID);
    }
}
