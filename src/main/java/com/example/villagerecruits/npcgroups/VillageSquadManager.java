package com.example.villagerecruits.npcgroups;

import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.entities.ai.FactionTargeting;
import com.example.villagerecruits.events.RecruitTargetStickiness;
import com.example.villagerecruits.profiler.VRProfiler;
import com.example.villagerecruits.util.RecruitCombatActivity;
import com.talhanation.recruits.entities.AbstractRecruitEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * Sub-squads and squad-vs-zone tactical combat for village groups.
 *
 * Each village group's soldiers are split into {@link Squad}s, one per leaf route
 * of the village road network (routes are dealt round-robin when there are more
 * routes than squads). Peace patrols follow those routes.
 *
 * Combat is modelled as ZONES, not squads. Enemies are clustered into zones and
 * each squad is assigned to its nearest zone. Per zone the assigned squads either
 *   - engage : the whole squad converges and fights at the zone, following one
 *              shared COMBAT LEAD per zone;
 *   - hold   : with baiting enabled, a thinking enemy (recruit or player) outside
 *              the engage radius makes the squad fall back to a rally point toward
 *              the enemy and wait, striking when it arrives. Taking fire or a
 *              sustained ranged exchange turns the hold into an engage.
 *
 * Ranged recruits keep their firing distance via {@link RangedCombat}. A chase
 * that makes no progress for {@code CHASE_GIVEUP_TICKS} (or lasts three times
 * that overall) is given up: the enemy is banned for a while and the recruit
 * returns to its squad center.
 */
public final class VillageSquadManager {
    /**
     * 1024 is 32 blocks squared, the range within which a holding ranged member takes a target.
     */
    private static final double RANGED_HOLD_RANGE2 = 1024.0;
    /**
     * Zones are rebuilt only every 8 ticks; between scans they change only by pruning.
     */
    private static final long SCAN_PERIOD = 8L;
    /** Squared distance within which zones from different scans count as the same place. */
    private static final double LEAD_MATCH_DIST2 = 2304.0;
    /**
     * Enemies join a zone when within 16 blocks of its running centroid.
     */
    private static final double ZONE_CLUSTER = 16.0;
    private static final long PEACE_MOVE_PERIOD = 8L;
    private static final long REPATH_PERIOD = 8L;
    private static final double REPATH_MOVE_SQR = 4.0;
    private static final long REPATH_MIN = 4L;
    /**
     * At most 60 navigation calls per tick, shared by every squad of every village.
     */
    private static final int MOVE_BUDGET_PER_TICK = 60;

    private VillageSquadManager() {}

    /**
     * The engage / hold / chase-leash radii are fractions of the
     * {@code GARRISON_DEFENSE_RADIUS} config (read via {@link #garrisonRadius()}).
     */
    private static double garrisonRadius() {
        return VRConfig.COMMON.GARRISON_DEFENSE_RADIUS.get();
    }

    private static double engageRadius() {
        return garrisonRadius() * VRConfig.COMMON.ENGAGE_RADIUS_FRACTION.get();
    }

    private static double holdRadius() {
        return garrisonRadius() * VRConfig.COMMON.HOLD_RADIUS_FRACTION.get();
    }

    private static double chaseLeash() {
        return garrisonRadius() * VRConfig.COMMON.CHASE_LEASH_FRACTION.get();
    }

    // ----- per-tick move budget (throttle by ARRIVAL) -----------------------
    /** Max navigation recalculations issued across all squads this tick. */
    private static int moveBudget = MOVE_BUDGET_PER_TICK;

    // ----- registry --------------------------------------------------------
    /** recruit UUID -> the squad it belongs to (cleared on every rebuild). */
    private static final Map<UUID, Squad> MEMBER_SQUAD = new HashMap<>();
    /** groupID -> its squads (only groups on the road network are managed). */
    private static final Map<String, List<Squad>> GROUP_SQUADS = new HashMap<>();
    /** groupID -> per-village combat state (zones, scan timer). */
    private static final Map<String, VillageCombat> COMBAT = new HashMap<>();
    /**
     * groupID -> squadIndex -> the captain UUID that held it last re-cluster, so
     * the captain (and thus the road waypoint) doesn't bounce.
     */
    private static final Map<String, Map<Integer, UUID>> LAST_CAPTAINS = new HashMap<>();
    /**
     * groupID -> squadIndex -> last ping-pong direction, so a squad keeps heading
     * the same way across re-clusters.
     */
    private static final Map<String, Map<Integer, Integer>> LAST_PATROL_DIR = new HashMap<>();

    /** Per-recruit navigation throttle state. */
    private static final WeakHashMap<AbstractRecruitEntity, Repath> REPATHS = new WeakHashMap<>();

    /**
     * Surgical debug ticker state: one recruit -> the last movement directive
     * logged, so the log only emits on TRANSITIONS. No cleanup needed (WeakHashMap).
     */
    private static final WeakHashMap<AbstractRecruitEntity, String> DEBUG_LAST = new WeakHashMap<>();
    /** When true, each recruit's movement directive changes are reported to nearby players. */
    public static boolean debugEnabled = false;
    /** Set once we seed {@link #debugEnabled} from the global config FLAG. */
    private static boolean debugInit = false;

    /** Per-tick profiler accumulators for the scan / peace / combat phases. */
    private static long accScanNs;
    private static long accPeaceNs;
    private static long accCombatNs;

    /** Toggle the surgical debug ticker; returns the new state. */
    public static boolean toggleDebug() {
        debugInit = true; // don't let the next tick auto-reset a manual toggle to the config flag
        debugEnabled = !debugEnabled;
        // Clearing the last labels makes every recruit's current directive report once more after
        // a toggle.
        DEBUG_LAST.clear();
        return debugEnabled;
    }

    // ----- public queries ---------------------------------------------------

    /**
     * True while this recruit is assigned to a squad. False when squads are
     * disabled or before any rebuild.
     */
    public static boolean isManaged(UUID uuid) {
        return uuid != null && MEMBER_SQUAD.containsKey(uuid);
    }

    /** True when this village group is split into squads. */
    public static boolean isManagedGroup(VillageNPCGroupManager.NPCGroup group) {
        return group != null && group.groupID != null && GROUP_SQUADS.containsKey(group.groupID);
    }

    /** The anchor of a recruit's squad (null when unmanaged). */
    public static BlockPos squadZoneOf(UUID uuid) {
        Squad s = MEMBER_SQUAD.get(uuid);
        return s == null ? null : s.zone;
    }

    // ----- tick -------------------------------------------------------------

    public static void tick(ServerLevel level) {
        if (!VRConfig.COMMON.SQUADS_ENABLED.get()) {
            if (!GROUP_SQUADS.isEmpty()) {
                clearAll();
            }
            return;
        }
        // Seed the debug ticker from the global FLAG once (so it can be enabled
        // from the config file); a manual toggle is not clobbered.
        if (!debugInit) { debugEnabled = VRConfig.COMMON.SQUAD_DEBUG.get(); debugInit = true; }
        long now = level.m_46467_();
        // One budget per tick is shared by every village, so villages reached earlier in the map's
        // iteration order draw on it first.
        moveBudget = MOVE_BUDGET_PER_TICK;
        Map<String, VillageNPCGroupManager.NPCGroup> groups = VillageNPCGroupManager.getAllGroups(level);
        boolean prof = VRProfiler.isEnabled();
        accCombatNs = 0; accPeaceNs = 0; accScanNs = 0;

        // Periodically (re)split each village into per-road-leaf squads.
        if (now % VRConfig.COMMON.SQUAD_REBUILD_INTERVAL.get() == 0L) {
            long t0 = prof ? System.nanoTime() : 0L;
            rebuildSquads(level, groups, now);
            if (prof) VRProfiler.record("VillageSquadManager.rebuild", System.nanoTime() - t0);
        }

        // Coordinate every managed village (threat scan -> combat/peace).
        for (VillageNPCGroupManager.NPCGroup g : new ArrayList<>(groups.values())) {
            if (g == null || g.groupID == null) continue;
            List<Squad> squads = GROUP_SQUADS.get(g.groupID);
            if (squads == null || squads.size() < 2) continue;
            coordinate(level, g, squads, now, prof);
        }
        // Attribute the three phases.
        if (prof) {
            VRProfiler.record("VillageSquadManager.scan", accScanNs);
            VRProfiler.record("VillageSquadManager.peace", accPeaceNs);
            VRProfiler.record("VillageSquadManager.combat", accCombatNs);
        }
    }

    static void clearAll() {
        MEMBER_SQUAD.clear();
        GROUP_SQUADS.clear();
        COMBAT.clear();
        LAST_CAPTAINS.clear();
        LAST_PATROL_DIR.clear();
    }

    // ----- squad formation ---------------------------------------------------

    private static void rebuildSquads(ServerLevel level, Map<String, VillageNPCGroupManager.NPCGroup> groups, long now) {
        // Snapshot each squad's ping-pong direction before dropping the roster, so
        // the rebuilt squads keep their heading (re-matched by squad index below).
        for (Map.Entry<String, List<Squad>> entry : GROUP_SQUADS.entrySet()) {
            Map<Integer, Integer> dirs = new HashMap<>();
            for (Squad s : entry.getValue()) dirs.put(s.index, s.pathDir);
            LAST_PATROL_DIR.put(entry.getKey(), dirs);
        }
        // After the snapshot, the direction map holds exactly the groups that had squads before
        // this rebuild. Groups that do not get squads again are trimmed at the end.
        LAST_PATROL_DIR.keySet().retainAll(GROUP_SQUADS.keySet());

        // Clearing the roster makes isManaged false for any recruit not placed again below, e.g.
        // one that died, joined an attack or whose group fell below the split floor.
        MEMBER_SQUAD.clear();
        GROUP_SQUADS.clear();
        for (VillageNPCGroupManager.NPCGroup g : groups.values()) {
            if (g.isAttackGroup || g.patrolCenter == null || g.groupID == null) continue;
            // Gather this group's live soldiers (exclude attackers / non-soldiers).
            List<AbstractRecruitEntity> soldiers = new ArrayList<>();
            for (UUID id : g.members) {
                Entity e = level.m_8791_(id);
                if (!(e instanceof AbstractRecruitEntity r) || !r.m_6084_() || r.m_213877_()) continue;
                if (r.getPersistentData().m_128471_("VR_Attacker")) continue;
                if (r.getPersistentData().m_128471_("VR_InAttack")) continue;
                if (VillageNPCGroupManager.isNonSoldierRecruit(r)) continue;
                soldiers.add(r);
            }
            int n = soldiers.size();
            // Not worth splitting: below the floor, or a village with too few roads.
            if (n < VRConfig.COMMON.SQUAD_MIN_SOLDIERS_TO_SPLIT.get()) continue;
            List<Squad> squads = buildSquads(level, g, soldiers);
            if (squads.size() < 2) continue;
            GROUP_SQUADS.put(g.groupID, squads);
            for (Squad s : squads) for (UUID m : s.members) MEMBER_SQUAD.put(m, s);
        }
        // Drop combat/captain state for villages that are no longer squad-managed.
        COMBAT.keySet().retainAll(GROUP_SQUADS.keySet());
        LAST_CAPTAINS.keySet().retainAll(GROUP_SQUADS.keySet());
        LAST_PATROL_DIR.keySet().retainAll(GROUP_SQUADS.keySet());
    }

    /**
     * One squad per road leaf route (routes are dealt round-robin when there are
     * more routes than soldiers); the first route a squad gets sets its zone
     * anchor (the route's endpoint). Soldiers join the squad whose route passes
     * nearest to them.
     */
    private static List<Squad> buildSquads(ServerLevel level, VillageNPCGroupManager.NPCGroup g, List<AbstractRecruitEntity> soldiers) {
        BlockPos center = g.patrolCenter;
        List<List<BlockPos>> leaves = VillagePatrolRoads.leafRoutes(level, center);
        if (leaves.size() < 2) return new ArrayList<>();
        int nSoldiers = soldiers.size();
        // Squad COUNT is capped by the number of leaves and the number of soldiers
        // (never create empty squads), but NOT forced to equal the leaf count: a
        // squad may hold several leaves (see the wrap-around assignment below),
        // e.g. a 3-wide hub whose 3 spokes split between 2 defenders.
        int groupCount = Math.min(leaves.size(), nSoldiers);
        if (groupCount < 2) return new ArrayList<>();

        List<Squad> squads = new ArrayList<>(groupCount);
        for (int i = 0; i < groupCount; i++) {
            Squad s = new Squad();
            s.groupID = g.groupID;
            s.index = i;
            s.patrolPath = new ArrayList<>();
            s.zone = center; // placeholder; set from the first assigned leaf below
            s.center = center;
            squads.add(s);
        }
        // Assign leaves to squads ROUND-ROBIN (wrap-around: leaf k -> squad k % groupCount),
        // so when there are more leaves than squads, ONE squad patrols SEVERAL leaves.
        for (int r = 0; r < leaves.size(); r++) {
            Squad s = squads.get(r % groupCount);
            List<BlockPos> route = leaves.get(r);
            // A squad's path is its routes laid end to end. The ping-pong walk therefore runs
            // through all of them in order, including the step from one route's end to the next
            // route's start.
            s.patrolPath.addAll(route); // one squad may absorb several routes
            // Only the first round over the squads (r < groupCount) sets the anchor, so a squad
            // that also gets a later leaf keeps the first one's endpoint. An empty first route
            // leaves the anchor at the village center.
            if (r < groupCount && !route.isEmpty()) s.zone = route.get(route.size() - 1); // anchor = first assigned route's endpoint
        }

        // Each soldier joins the squad whose route passes nearest to it.
        for (AbstractRecruitEntity r : soldiers) {
            Squad best = squads.get(0);
            double bd = Double.MAX_VALUE;
            for (Squad s : squads) {
                double d = nearestPathDist2(s, r.m_20185_(), r.m_20189_());
                // Ties keep the lower-indexed squad, since only a strictly smaller distance
                // replaces the best.
                if (d < bd) { bd = d; best = s; }
            }
            best.members.add(r.m_20148_());
        }
        UUID leader = g.leader;
        // The group leader is the village authority: pin them into the FIRST squad
        // (squad 0) and never convoy them out.
        if (leader != null) {
            // The leader is put into squad 0 whether or not it passed the soldier filter above. It
            // is also excluded when soldiers are moved between squads below.
            for (Squad s : squads) s.members.remove(leader);
            squads.get(0).members.add(leader);
        }
        // Leave NO squad empty: if one ended up with no members, move the soldier of
        // the largest squad nearest to the empty squad's route over to it.
        for (Squad s : squads) {
            if (!s.members.isEmpty()) continue;
            Squad big = null;
            // Only a squad with more than one member may give a soldier away, so filling one empty
            // squad never empties another. If none qualifies, or the donor holds only the leader
            // and unloaded members, the squad stays empty.
            for (Squad o : squads) if (o != s && o.members.size() > 1
                    && (big == null || o.members.size() > big.members.size())) big = o;
            if (big != null) {
                UUID moved = nearestMemberToPath(level, big, s, leader);
                if (moved != null) { big.members.remove(moved); s.members.add(moved); }
            }
        }

        // Captain = ANCHORED pick: if last re-cluster's captain of this index is
        // still a member, keep them (stable waypoint); otherwise take the member
        // nearest to this squad's road path.
        Map<Integer, UUID> prev = LAST_CAPTAINS.getOrDefault(g.groupID, new HashMap<>());
        Map<Integer, UUID> now = new HashMap<>();
        for (Squad s : squads) {
            // Squad 0 is the village leader's seat: pin them as its captain.
            UUID cap = null;
            if (s.index == 0 && leader != null && s.members.contains(leader)) {
                cap = leader;
            } else {
                UUID last = prev.get(s.index);
                if (last != null && s.members.contains(last)) {
                    cap = last; // anchored: keep the captain/waypoint stable
                } else {
                    cap = nearestMemberToPath(level, s, s, null); // nearest to own road
                }
            }
            // Reached when no member is loaded. Members is a HashSet, so which member is taken
            // here is not defined.
            if (cap == null && !s.members.isEmpty()) cap = s.members.iterator().next();
            s.captain = cap;
            now.put(s.index, cap);
        }
        LAST_CAPTAINS.put(g.groupID, now);

        // Patrol state: re-apply the squad's ping-pong direction and seed its path
        // cursor from the acting captain's position.
        Map<Integer, Integer> prevDir = LAST_PATROL_DIR.getOrDefault(g.groupID, Collections.emptyMap());
        for (Squad s : squads) {
            Integer d = prevDir.get(s.index);
            // Only +1 or -1 is re-applied; any other stored value leaves the default of +1.
            if (d != null && (d == 1 || d == -1)) s.pathDir = d;
            AbstractRecruitEntity cap = actingCaptain(level, s);
            if (cap != null && s.patrolPath != null && !s.patrolPath.isEmpty()) {
                // The cursor starts at the captain's nearest vertex, so the first waypoint picked
                // is the next vertex in the current direction.
                s.pathIdx = nearestPathIndex(s.patrolPath, cap.m_20185_(), cap.m_20189_());
            }
        }
        return squads;
    }

    /** Index of the path vertex horizontally nearest (x,z) (used to seed a squad's cursor from its captain). */
    private static int nearestPathIndex(List<BlockPos> path, double x, double z) {
        int best = 0;
        double bd = Double.MAX_VALUE;
        for (int i = 0; i < path.size(); i++) {
            double d = horizDist2(path.get(i), x, z);
            if (d < bd) { bd = d; best = i; }
        }
        return best;
    }

    /** Horizontal squared distance from a point to its nearest road-path vertex (falls back to zone). */
    private static double nearestPathDist2(Squad s, double x, double z) {
        List<BlockPos> path = s.patrolPath;
        if (path == null || path.isEmpty()) return horizDist2(s.zone, x, z);
        double bd = Double.MAX_VALUE;
        for (BlockPos p : path) {
            double d = horizDist2(p, x, z);
            if (d < bd) bd = d;
        }
        return bd;
    }

    /** The member of {@code from} nearest the {@code toward} squad's road path (for captain election / convoying). */
    private static UUID nearestMemberToPath(ServerLevel level, Squad from, Squad toward, UUID exclude) {
        UUID best = null; double bd = Double.MAX_VALUE;
        for (UUID id : from.members) {
            if (id.equals(exclude)) continue;
            Entity e = level.m_8791_(id);
            if (!(e instanceof AbstractRecruitEntity r)) continue;
            double d = nearestPathDist2(toward, r.m_20185_(), r.m_20189_());
            if (d < bd) { bd = d; best = id; }
        }
        return best;
    }

    // ----- coordination: combat (zones) + attack-reaction + peace -----------

    private static void coordinate(ServerLevel level, VillageNPCGroupManager.NPCGroup g, List<Squad> squads, long now, boolean prof) {
        long tScan = prof ? System.nanoTime() : 0L;
        VillageCombat vc = COMBAT.computeIfAbsent(g.groupID, k -> new VillageCombat());
        boolean rescanned = false;
        // nextScan starts at 0, so a newly coordinated village scans on its first tick and then
        // every SCAN_PERIOD (8) ticks.
        if (now >= vc.nextScan) {
            vc.nextScan = now + SCAN_PERIOD;
            vc.zones = scanThreatZones(level, g, squads, vc, now);
            rescanned = true;
        }
        // Every tick (cheap): keep zones honest if a target died this tick.
        pruneZones(vc.zones);
        List<Zone> zones = vc.zones;
        if (prof) accScanNs += System.nanoTime() - tScan;

        if (zones.isEmpty()) {
            // No threat: clear the combat state. The peace pass runs once every
            // PEACE_MOVE_PERIOD ticks, staggered by the group id so villages don't
            // all patrol on the same tick.
            long tPeace = prof ? System.nanoTime() : 0L;
            // With the leads cleared, the next fight picks a fresh random lead.
            vc.leads.clear();
            for (Squad s : squads) {
                s.directive = DIR_IDLE;
                s.assignedZone = null;
                s.combatLead = null;
                s.rally = null;
            }
            // Skip the whole peace pass when no player is within
            // SQUAD_PEACE_PATROL_PLAYER_RANGE of the village.
            if (now % PEACE_MOVE_PERIOD == Math.floorMod(g.groupID.hashCode(), PEACE_MOVE_PERIOD)
                    && peacePatrolVisible(level, g)) {
                for (Squad s : squads) peacePatrol(level, g, s, now);
            }
            if (prof) accPeaceNs += System.nanoTime() - tPeace;
            // A shared target left over from a fight that has ended is cleared here.
            if (g.sharedTarget != null && (!g.sharedTarget.m_6084_() || g.sharedTarget.m_213877_())) {
                g.sharedTarget = null;
                g.targetFinder = null;
            }
            // The village stays marked in combat while the shared target lives, even though no
            // zone holds it. This happens, for example, when the target is no faction enemy of the
            // probe or no member was loaded to check it.
            g.inCombat = g.sharedTarget != null;
            return;
        }

        g.inCombat = true; // village under attack
        long tCombat = prof ? System.nanoTime() : 0L;

        // Zone->squad assignment + the SHARED strategic decision (engage vs hold)
        // only recompute on a rescan, when the assignment is stale, or when a
        // holding squad takes fire -- not every tick. Per-squad per-tick work below
        // stays every tick for movement fidelity.
        boolean reassign = rescanned || assignmentStale(level, squads, zones) || holdUnderFire(level, squads);
        // Without a reassign, the directives, zones, rally points and leads from the last pass are
        // reused as they stand. A zone pruned in between is caught by assignmentStale, which
        // forces a pass.
        if (reassign) {
        // Assign each squad to its closest enemy zone (with a single-zone threat
        // every squad shares that one zone).
        Map<Zone, List<Squad>> byZone = new HashMap<>();
        for (Squad s : squads) {
            BlockPos sp = squadPos(level, s);
            Zone best = null; double bd = Double.MAX_VALUE;
            for (Zone z : zones) {
                double d = z.dist2(sp.m_123341_(), sp.m_123343_());
                if (d < bd) { bd = d; best = z; }
            }
            // Zones is non-empty here, so best is always set. Several squads may share one zone,
            // and a zone may get none.
            s.assignedZone = best;
            byZone.computeIfAbsent(best, k -> new ArrayList<>()).add(s);
        }

        // Per-zone strategic decision:
        //  - a thinking enemy far from the village -> hold the line (bait), squads
        //    fall back to a rally point;
        //  - everything else -> the WHOLE zone engages and converges.
        boolean bait = VRConfig.COMMON.HOLD_BAIT_ENABLED.get() && g.patrolCenter != null;
        boolean baitOnlyVsRecruits = VRConfig.COMMON.HOLD_BAIT_ONLY_VS_RECRUITS.get();
        double engageR = engageRadius();
        double holdR = holdRadius();
        // Rebuild the view snapshot fresh so dead zones drop out (prevents leaks).
        List<double[]> newHot = new ArrayList<>();
        List<double[]> newFiring = new ArrayList<>();
        long sustainTicks = VRConfig.COMMON.RANGED_SUSTAINED_FIRE_TICKS.get();
        for (Zone z : zones) {
            List<Squad> assigned = byZone.get(z);
            // A zone that is no squad's nearest gets no decision, no lead and no entry in the hot
            // or firing snapshots.
            if (assigned == null || assigned.isEmpty()) continue;
            boolean hot;
            if (!bait || (baitOnlyVsRecruits && !isThinkingEnemyZone(z))) {
                hot = true; // engage (gate off, or no thinking enemy in the zone)
            } else {
                double minD = zoneMinDistFromCenter(g.patrolCenter, z);
                // Sustained-fire escape hatch: an enemy our ranged attackers have
                // been exchanging fire with for RANGED_SUSTAINED_FIRE_TICKS is
                // engaged even outside the engage radius, so the standoff resolves.
                boolean firing = sustainTicks > 0 && rangedFiringAt(level, assigned, z);
                // The start tick comes from the previous pass's firing list, which holds only
                // zones that were firing then. A pass without fire drops the entry, so the
                // sustained window starts again from zero. The window is only re-measured on
                // decision passes, not every tick.
                long since = firing ? firingSince(vc, z, now) : 0L;
                // The start tick is stored in a double and cast back in firingSince; game times
                // below 2^53 round-trip exactly.
                if (firing) newFiring.add(new double[]{z.cx, z.cz, since});
                // Example with a garrison radius of 64 and fractions 0.5 and 0.75: engageR is 32
                // and holdR 48. A zone first seen 40 blocks out is held. A zone that was hot
                // within 48 blocks of this spot stays engaged until its nearest enemy is more than
                // 48 blocks from the center.
                hot = minD <= engageR
                        // hysteresis: once engaged, hold until it's well back out
                        || (wasHot(vc, z) && minD <= holdR)
                        // forced engage: taking fire, or sustained ranged exchange
                        || takingFire(level, assigned, z)
                        || (firing && now - since >= sustainTicks);
            }
            if (hot) {
                newHot.add(new double[]{z.cx, z.cz});
                // Designate a shared combat lead for this engaged zone (persistent
                // across re-clusters while any of its squads remain).
                AbstractRecruitEntity lead = resolveCombatLead(level, vc, z, assigned);
                for (Squad s : assigned) {
                    s.directive = DIR_ENGAGE;
                    s.combatLead = lead != null ? lead.m_20148_() : null;
                    s.rally = null;
                }
            } else {
                // Hold the line facing the threat: rally on the line from the
                // village center toward the zone, at the hold radius.
                BlockPos rally = rallyPoint(level, g.patrolCenter, z, holdR);
                for (Squad s : assigned) {
                    s.directive = DIR_HOLD;
                    s.combatLead = null;
                    s.rally = rally;
                }
            }
        }
        // Save the combat-intensity view for the next pass, and drop leads for
        // zones that left the register (their combatants are gone).
        vc.hotCentroids = newHot;
        vc.firing = newFiring;
        // Leads are keyed by Zone identity, and every rescan builds new Zone objects, so this
        // drops all leads from older scans. It must run after the resolveCombatLead calls above,
        // which first copy a nearby old lead onto the new zone. In the other order, a rescan would
        // re-roll the lead every time.
        vc.leads.keySet().retainAll(zones);
        } // end reassign

        // Act for every squad (movement + targets every tick), straight off the
        // cached directive/zone/rally/combatLead.
        for (Squad s : squads) {
            Zone z = s.assignedZone;
            if (z == null) continue;
            if (s.directive == DIR_ENGAGE) {
                engage(level, s, z, leadEntity(level, s), now);
            } else if (s.directive == DIR_HOLD && s.rally != null) {
                hold(level, s, z, s.rally, now);
            }
        }
        if (prof) accCombatNs += System.nanoTime() - tCombat;
    }

    // Lazy directive/view caches: a full zone-assignment+decision pass recomputes
    // only on a threat rescan, when a squad's cached assignment can't be acted on
    // coherently (stale), or when a holding squad takes fire; per-squad MOVEMENT
    // (engage/hold converge, chase, rally) still runs every tick.
    private static final int DIR_IDLE = 0, DIR_HOLD = 1, DIR_ENGAGE = 2;

    /** The designated combat lead for a squad's zone, if still alive somewhere. */
    private static AbstractRecruitEntity leadEntity(ServerLevel level, Squad s) {
        if (s.combatLead == null) return null;
        Entity e = level.m_8791_(s.combatLead);
        return (e instanceof AbstractRecruitEntity r && r.m_6084_() && !r.m_213877_()) ? r : null;
    }

    /** True when any squad's cached directive can't be acted on coherently (needs the zone-assignment pass). */
    private static boolean assignmentStale(ServerLevel level, List<Squad> squads, List<Zone> zones) {
        for (Squad s : squads) {
            Zone z = s.assignedZone;
            if (z == null) return true;                              // never/no longer assigned
            boolean stillThere = false;
            // The check is identity, not position. After a rescan every cached zone is a new
            // object, so this returns true, matching the pass that rescanned already requests.
            for (Zone cur : zones) if (cur == z) { stillThere = true; break; }
            if (!stillThere) return true;                            // its zone was pruned (target died)
            if (s.directive == DIR_ENGAGE && leadEntity(level, s) == null) return true; // engaged but no combatant to advance on
            if (s.directive == DIR_HOLD && s.rally == null) return true;               // holding but no anchor
        }
        return false;
    }

    /**
     * True if any currently-HOLDING squad is taking fire (see {@link #takingFire}).
     * Forces an immediate re-decision so the squad stops baiting an enemy that is
     * already hurting it.
     */
    private static boolean holdUnderFire(ServerLevel level, List<Squad> squads) {
        for (Squad s : squads) {
            if (s.directive != DIR_HOLD || s.assignedZone == null) continue;
            // Each holding squad is checked alone, and one squad under fire forces the decision
            // pass for the whole group.
            if (takingFire(level, Collections.singletonList(s), s.assignedZone)) return true;
        }
        return false;
    }

    /**
     * The combat lead for {@code z}: the previously-chosen lead if still a live
     * member of one of this zone's squads; otherwise a random live member.
     * Persisted in {@link VillageCombat#leads} so the lead doesn't change every scan.
     */
    private static AbstractRecruitEntity resolveCombatLead(ServerLevel level, VillageCombat vc, Zone z,
                                                          List<Squad> assigned) {
        UUID prev = vc.leads.get(z);
        // When this zone has no stored lead of its own, reuse the lead of a tracked
        // zone still roughly at this place (zones are new objects after a rescan).
        if (prev == null) {
            for (Map.Entry<Zone, UUID> en : vc.leads.entrySet()) {
                // The first stored zone within 48 blocks wins; when several are close, which one
                // comes first is not defined.
                if (en.getKey().dist2(z.cx, z.cz) <= LEAD_MATCH_DIST2) {
                    prev = en.getValue();
                    break;
                }
            }
        }
        if (prev != null) {
            for (Squad s : assigned) {
                // A previous lead who is no longer in one of this zone's squads is not reused,
                // even if alive.
                if (!s.members.contains(prev)) continue;
                Entity e = level.m_8791_(prev);
                if (e instanceof AbstractRecruitEntity r && r.m_6084_() && !r.m_213877_()) {
                    vc.leads.put(z, prev);
                    return r;
                }
            }
        }
        List<AbstractRecruitEntity> alive = new ArrayList<>();
        for (Squad s : assigned) for (UUID id : s.members) {
            Entity e = level.m_8791_(id);
            if (e instanceof AbstractRecruitEntity r && r.m_6084_() && !r.m_213877_()) alive.add(r);
        }
        if (alive.isEmpty()) { vc.leads.remove(z); return null; }
        // The draw uses the first live member's random source and is uniform over the live members
        // of all assigned squads.
        AbstractRecruitEntity pick = alive.get(alive.get(0).m_217043_().m_188503_(alive.size()));
        vc.leads.put(z, pick.m_20148_());
        return pick;
    }

    // ----- threat: scan + clustering ----------------------------------------

    /**
     * Collect the threats this village faces within the chase leash -- each
     * soldier's current enemy target and the group's {@code sharedTarget} -- and
     * cluster them into zones.
     */
    private static List<Zone> scanThreatZones(ServerLevel level, VillageNPCGroupManager.NPCGroup g, List<Squad> squads,
                                              VillageCombat vc, long now) {
        // Any loaded member; the faction reference for checking the shared target.
        AbstractRecruitEntity probe = anyLoadedMember(level, g);
        // With no loaded member the scan reports no threat, and the village takes the peace
        // branch.
        if (probe == null) return new ArrayList<>();
        BlockPos center = g.patrolCenter;
        // Leash squared once per scan.
        double leash2 = chaseLeash() * chaseLeash();
        // De-dupe by entity so a target shared by several soldiers/sources counts once.
        Map<UUID, LivingEntity> found = new LinkedHashMap<>();
        {
            LivingEntity shared = g.sharedTarget;
            if (shared != null && shared.m_6084_() && !shared.m_213877_()
                    && FactionTargeting.isEnemy(probe, shared)) {
                // A null center disables the leash entirely.
                if (center == null
                        || horizDist2(center, shared.m_20185_(), shared.m_20189_()) <= leash2) {
                    found.put(shared.m_20148_(), shared);
                } else {
                    // Chased farther than the leash: release it.
                    g.sharedTarget = null;
                    g.targetFinder = null;
                }
            }
        }
        for (Squad s : squads) {
            for (UUID id : s.members) {
                Entity e = level.m_8791_(id);
                if (!(e instanceof AbstractRecruitEntity r) || !r.m_6084_() || r.m_213877_()) continue;
                LivingEntity t = r.m_5448_();
                if (t == null || !t.m_6084_() || t.m_213877_()) continue;
                if (!FactionTargeting.isEnemy(r, t)) continue;
                // Leash: only fight what's within the village patrol radius; a foe
                // chased farther away is released so the squad re-anchors.
                if (center != null && horizDist2(center, t.m_20185_(), t.m_20189_()) > leash2) {
                    r.m_6710_(null);
                    continue;
                }
                found.put(t.m_20148_(), t);
            }
        }
        if (found.isEmpty()) return new ArrayList<>();

        // Agglomerative: attach each enemy to the nearest existing zone centroid
        // within ZONE_CLUSTER, else start a new zone. (O(n·zones); n is small.)
        List<Zone> zones = new ArrayList<>();
        // 16 blocks gives a squared limit of 256. Because the centroid is recomputed after each
        // add, a chain of enemies each near the running centroid can form one zone wider than 16
        // blocks.
        double cluster2 = ZONE_CLUSTER * ZONE_CLUSTER;
        for (LivingEntity e : found.values()) {
            Zone best = null; double bd = Double.MAX_VALUE;
            for (Zone z : zones) {
                double d = z.dist2(e.m_20185_(), e.m_20189_());
                if (d < bd) { bd = d; best = z; }
            }
            if (best != null && bd <= cluster2) best.add(e);
            else { Zone z = new Zone(); z.add(e); zones.add(z); }
        }
        return zones;
    }

    /** Drop dead/removed enemies from every zone and discard empty zones. */
    private static void pruneZones(List<Zone> zones) {
        Iterator<Zone> it = zones.iterator();
        while (it.hasNext()) {
            Zone z = it.next();
            // A zone survives if one enemy remains, and recompute then moves its centroid onto the
            // survivors.
            z.enemies.removeIf(e -> e == null || !e.m_6084_() || e.m_213877_() || e.m_21224_());
            if (z.enemies.isEmpty()) { it.remove(); continue; }
            z.recompute();
        }
    }

    // ----- attack: whole squad converges on its zone -----------------------

    /**
     * ENGAGE a squad's zone. The whole squad converges and fights: ranged
     * attackers keep their firing distance via {@link RangedCombat}; members
     * with an enemy close in and strike; the rest follow the combat lead or
     * march on the zone center.
     */
    private static void engage(ServerLevel level, Squad s, Zone z, AbstractRecruitEntity lead, long now) {
        for (UUID id : s.members) {
            Entity e = level.m_8791_(id);
            if (!(e instanceof AbstractRecruitEntity r) || !r.m_6084_()) continue;
            if (r.getShouldRest()) r.setShouldRest(false);

            // Default: the nearest enemy INSIDE this zone.
            LivingEntity enemy = nearestEnemy(r, z);
            // A ranged recruit prefers the zone's nearest ranged enemy, if any.
            if (RangedCombat.enabled() && RangedCombat.isRanged(r)) {
                LivingEntity rangedFoe = nearestRangedEnemy(r, z);
                if (rangedFoe != null) enemy = rangedFoe;
            }
            // Keep fighting the recruit's own enemy target unless a zone enemy is
            // plainly closer: only one at less than half the squared distance of
            // the current target breaks the lock.
            LivingEntity own = r.m_5448_();
            if (own != null && own != enemy && own.m_6084_() && FactionTargeting.isEnemy(r, own)
                    && (enemy == null || r.m_20280_(enemy) >= r.m_20280_(own) * 0.5)) {
                enemy = own;
            }
            if (enemy != null) {
                RecruitTargetStickiness.noteGroupAssignment(r, enemy);
                if (r.m_5448_() != enemy) r.m_6710_(enemy);
            }

            // Ranged members keep their firing distance and shoot; melee /
            // no-target members fall through to close in and attack.
            if (enemy != null && RangedCombat.enabled() && RangedCombat.isRanged(r)) {
                if (debugEnabled) debugMove(level, r, s.center, "RANGED su " + enemyName(enemy));
                // A true result means keepDistance took charge of the recruit this tick.
                if (RangedCombat.keepDistance(r, enemy, now)) continue; // strafing / shooting
                // keepDistance declined (e.g. shot obstructed): fall through so the
                // recruit closes in instead of standing idle.
                if (debugEnabled) debugMove(level, r, s.center, "TIRO OSTRUITO su " + enemyName(enemy) + " -> chiude");
            }

            // Chase the enemy, striking in melee range, and give up a chase that
            // makes no progress.
            if (enemy != null) {
                double d = r.m_20275_(enemy.m_20185_(), enemy.m_20186_(), enemy.m_20189_());
                long giveup = VRConfig.COMMON.CHASE_GIVEUP_TICKS.get();
                Chase ch = CHASES.computeIfAbsent(r, k -> new Chase());
                // Since, firstSeen and bestDist2 are reset only when the target UUID changes.
                // While the same foe stays targeted, both clocks keep running from its first tick.
                if (!enemy.m_20148_().equals(ch.target)) { // new target
                    ch.target = enemy.m_20148_();
                    ch.since = now;
                    ch.firstSeen = now;
                    ch.bestDist2 = d;
                }
                // Recently gave up on this exact foe: head back instead.
                if (enemy.m_20148_().equals(ch.banned) && now < ch.banUntil) {
                    // The fallback point is the village center, or without one the zone center at
                    // the recruit's own height.
                    BlockPos back = s.center != null ? s.center
                            : new BlockPos((int) z.cx, r.m_20183_().m_123342_(), (int) z.cz);
                    if (debugEnabled) debugMove(level, r, s.center, "RINUNCIA (" + enemyName(enemy) + " irraggiungibile) -> rientro");
                    moveThrottled(r, back.m_123341_() + 0.5, r.m_20186_(), back.m_123343_() + 0.5, now, 1.15);
                    continue;
                }
                // 9 is 3 blocks squared. Refreshing the chase clock here means time spent in melee
                // never counts toward giving up.
                if (d < 3.0 * 3.0) {
                    // In melee range: keep the chase "fresh" and strike.
                    ch.since = now; ch.bestDist2 = d;
                    if (debugEnabled) debugMove(level, r, s.center, "MISCHIA su " + enemyName(enemy));
                    meleeStrike(r, enemy, now);
                } else {
                    // Progress is recent combat activity or closing by more than
                    // a block on the best distance reached so far.
                    boolean progress = RecruitCombatActivity.recentCombat(r, now, CHASE_COMBAT_PROGRESS_TICKS) || d < ch.bestDist2 - 1.0;
                    if (d < ch.bestDist2) ch.bestDist2 = d;
                    if (progress) ch.since = now;
                    // Example with CHASE_GIVEUP_TICKS at 100: the chase is dropped after 101 ticks
                    // without progress, or 301 ticks after the foe was first seen even with
                    // progress. The foe is then banned for 200 ticks.
                    boolean exhausted = now - ch.since > giveup || now - ch.firstSeen > giveup * CHASE_HARD_CAP_MULT;
                    if (exhausted) {
                        ch.banned = enemy.m_20148_();      // ban it for two give-up windows
                        ch.banUntil = now + giveup * 2L;
                        ch.target = null;
                        if (r.m_5448_() == enemy) r.m_6710_(null);
                        BlockPos back = s.center != null ? s.center
                                : new BlockPos((int) z.cx, r.m_20183_().m_123342_(), (int) z.cz);
                        if (debugEnabled) debugMove(level, r, s.center, "RINUNCIA (" + enemyName(enemy) + " irraggiungibile) -> rientro");
                        moveThrottled(r, back.m_123341_() + 0.5, r.m_20186_(), back.m_123343_() + 0.5, now, 1.15);
                        continue;
                    }
                    if (debugEnabled) debugMove(level, r, s.center, "CARICA su " + enemyName(enemy));
                    moveThrottled(r, enemy.m_20185_(), enemy.m_20186_(), enemy.m_20189_(), now, 1.20);
                }
                continue;
            }

            // No enemy -> converge on the squad's combat lead, or move on the zone
            // center if we ARE the lead or there's no lead to follow.
            if (lead != null && r != lead) {
                if (debugEnabled) debugMove(level, r, s.center, "SEGUE il capo");
                moveThrottled(r, lead.m_20185_(), lead.m_20186_(), lead.m_20189_(), now, 1.25);
            } else {
                if (debugEnabled) debugMove(level, r, s.center, "MARCIA sulla zona di minaccia");
                moveThrottled(r, z.cx, r.m_20186_(), z.cz, now, 1.20);
            }
        }
    }

    /**
     * Per-recruit chase monitor state: the current target, when the chase last
     * made progress, when it began, the best squared distance reached, and a
     * temporarily banned target with its ban expiry.
     */
    private static final class Chase { UUID target; long since; long firstSeen; double bestDist2; UUID banned; long banUntil; }
    private static final WeakHashMap<AbstractRecruitEntity, Chase> CHASES = new WeakHashMap<>();
    /** Overall chase cap, in give-up windows since the target was first seen. */
    private static final long CHASE_HARD_CAP_MULT = 3L;
    /** A swing within this many ticks counts as combat in progress. */
    private static final int CHASE_COMBAT_PROGRESS_TICKS = 40;


    private static LivingEntity nearestEnemy(AbstractRecruitEntity r, Zone z) {
        LivingEntity best = null; double bd = Double.MAX_VALUE;
        for (LivingEntity e : z.enemies) {
            if (e == null || !e.m_6084_()) continue;
            double d = r.m_20280_(e);
            if (d < bd) { bd = d; best = e; }
        }
        return best;
    }

    /**
     * Nearest ranged enemy in a zone, or null when the zone holds no shooter.
     * Recruits count as ranged per {@link RangedCombat#isRanged}, other mobs when
     * they implement {@code RangedAttackMob}.
     */
    private static LivingEntity nearestRangedEnemy(AbstractRecruitEntity r, Zone z) {
        LivingEntity best = null; double bd = Double.MAX_VALUE;
        for (LivingEntity e : z.enemies) {
            if (e == null || !e.m_6084_() || !isRangedEnemy(e)) continue;
            double d = r.m_20280_(e);
            if (d < bd) { bd = d; best = e; }
        }
        return best;
    }

    private static boolean isRangedEnemy(LivingEntity e) {
        if (e instanceof AbstractRecruitEntity er) return RangedCombat.isRanged(er);
        return e instanceof net.minecraft.world.entity.monster.RangedAttackMob;
    }

    /**
     * Horizontal distance (blocks) from the village center to the NEAREST enemy
     * in {@code z}, or {@code Double.MAX_VALUE} if there is none (or no center).
     */
    private static double zoneMinDistFromCenter(BlockPos center, Zone z) {
        if (center == null) return Double.MAX_VALUE;
        double best = Double.MAX_VALUE;
        for (LivingEntity e : z.enemies) {
            if (e == null) continue;
            double d = horizDist2(center, e.m_20185_(), e.m_20189_());
            if (d < best) best = d;
        }
        // The result is in blocks, not squared, because callers compare it directly with
        // engageRadius and holdRadius.
        return best == Double.MAX_VALUE ? Double.MAX_VALUE : Math.sqrt(best);
    }

    /**
     * True if the zone holds at least one living thinking opponent (a recruit or
     * a player) -- the enemies the {@code HOLD_BAIT_ONLY_VS_RECRUITS} bait applies to.
     */
    private static boolean isThinkingEnemyZone(Zone z) {
        for (LivingEntity e : z.enemies) {
            if (e == null || !e.m_6084_()) continue;
            if (e instanceof AbstractRecruitEntity) return true;
            if (e instanceof net.minecraft.world.entity.player.Player) return true;
        }
        return false;
    }

    /**
     * True when this zone is within 48 blocks of a zone that was engaged at the
     * last decision pass (the {@code hotCentroids} snapshot). Drives the
     * engage/hold hysteresis.
     */
    private static boolean wasHot(VillageCombat vc, Zone z) {
        for (double[] c : vc.hotCentroids) {
            double dx = c[0] - z.cx, dz = c[1] - z.cz;
            if (dx * dx + dz * dz <= LEAD_MATCH_DIST2) return true;
        }
        return false;
    }

    /**
     * True when a ranged member of the assigned squads currently targets one of
     * this zone's enemies within its firing band and has line of sight to it.
     */
    private static boolean rangedFiringAt(ServerLevel level, List<Squad> assigned, Zone z) {
        if (!RangedCombat.enabled()) return false; // flag off: no sustained-fire tracking at all
        double band = RangedCombat.firingBandRange();
        double band2 = band * band;
        for (Squad s : assigned) for (UUID id : s.members) {
            Entity e = level.m_8791_(id);
            if (!(e instanceof AbstractRecruitEntity r) || !r.m_6084_() || r.m_213877_()) continue;
            if (!RangedCombat.isRanged(r)) continue;
            LivingEntity t = r.m_5448_();
            if (t == null || !t.m_6084_() || t.m_213877_()) continue;
            if (!z.enemies.contains(t)) continue;
            // The shot must be within the band and in sight.
            if (r.m_20280_(t) > band2) continue;
            if (!r.m_21574_().m_148306_(t)) continue;
            return true;
        }
        return false;
    }

    /**
     * The {@code firingSince} of the ranged exchange in this zone, carried over
     * from the last snapshot when it overlaps ({@code fresh} otherwise) -- so
     * the sustained-fire window measures one CONTINUOUS duel, not re-engagements.
     */
    private static long firingSince(VillageCombat vc, Zone z, long fresh) {
        for (double[] f : vc.firing) {
            double dx = f[0] - z.cx, dz = f[1] - z.cz;
            if (dx * dx + dz * dz <= LEAD_MATCH_DIST2) return (long) f[2];
        }
        return fresh;
    }

    /**
     * True if any squad member was hurt within the last 100 ticks by a live
     * attacker that is one of the zone's enemies or a faction enemy. Forces an
     * engage and breaks a hold.
     */
    private static boolean takingFire(ServerLevel level, List<Squad> assigned, Zone z) {
        for (Squad s : assigned) for (UUID id : s.members) {
            Entity e = level.m_8791_(id);
            if (!(e instanceof AbstractRecruitEntity r) || !r.m_6084_()) continue;
            LivingEntity attacker = r.m_21188_();
            if (attacker != null && attacker.m_6084_()
                    && (r.f_19797_ - r.m_21213_()) <= 100
                    && (z.enemies.contains(attacker) || FactionTargeting.isEnemy(r, attacker))) return true;
        }
        return false;
    }

    // ----- hold-the-line / bait ----------------------------------------------

    /**
     * Where the squad falls back to when baiting: a point on the line from the
     * village center toward the zone, at {@code holdR} from the center, so the
     * threat walks INTO the squad's weapon range. Its y is the surface height
     * there (the center's height when unavailable).
     */
    private static BlockPos rallyPoint(ServerLevel level, BlockPos center, Zone z, double holdR) {
        double ox = center.m_123341_() + 0.5, oz = center.m_123343_() + 0.5;
        double dx = z.cx - ox, dz = z.cz - oz;
        double len = Math.sqrt(dx * dx + dz * dz);
        // Example: center at (0,0) and zone at (30.5, 40.5) give an offset of (30, 40) and length
        // 50. With holdR 20 the rally lands at floor(12.5), floor(16.5) = (12, 16). A zone within
        // a thousandth of a block of the center yields the center itself.
        if (len < 0.001) return center;
        int rx = (int) Math.floor(ox + dx / len * holdR);
        int rz = (int) Math.floor(oz + dz / len * holdR);
        int ry = VillagePatrolRoads.surfaceY(level, rx, rz);
        // Integer.MIN_VALUE marks a column with no surface height, the same marker the route
        // patrol skips.
        if (ry == Integer.MIN_VALUE) ry = center.m_123342_();
        return new BlockPos(rx, ry, rz);
    }

    /**
     * HOLD the line: stand at the rally point; ranged members shoot enemies
     * within range, melee members strike enemies that reach them; nobody chases
     * the bait.
     */
    private static void hold(ServerLevel level, Squad s, Zone z, BlockPos rally, long now) {
        for (UUID id : s.members) {
            Entity e = level.m_8791_(id);
            if (!(e instanceof AbstractRecruitEntity r) || !r.m_6084_()) continue;
            if (r.getShouldRest()) r.setShouldRest(false);

            LivingEntity enemy = nearestEnemy(r, z);
            if (enemy != null) {
                double d = r.m_20275_(enemy.m_20185_(), enemy.m_20186_(), enemy.m_20189_());
                // A ranged member fires at the bait walking toward it; only when the
                // enemy is within its firing band does keepDistance take over --
                // otherwise fall through and re-form at the rally.
                if (RangedCombat.enabled() && RangedCombat.isRanged(r)) {
                    // 1024 is 32 blocks squared. Within 32 blocks a ranged member takes the enemy
                    // as its target, but keepDistance only holds it in place once the enemy is
                    // also inside the firing band. Otherwise it walks back toward the rally.
                    if (d <= RANGED_HOLD_RANGE2) {
                        RecruitTargetStickiness.noteGroupAssignment(r, enemy);
                        if (r.m_5448_() != enemy) r.m_6710_(enemy);
                        if (debugEnabled) debugMove(level, r, s.center, "TIRA dalla linea su " + enemyName(enemy));
                        double band = RangedCombat.firingBandRange();
                        if (d <= band * band && RangedCombat.keepDistance(r, enemy, now)) continue;
                    }
                } else if (d < 3.0 * 3.0) {
                    if (debugEnabled) debugMove(level, r, s.center, "DIFENDE la linea su " + enemyName(enemy));
                    meleeStrike(r, enemy, now);   // automatic melee when the bait arrives
                    continue;
                }
            }
            double dr = horizDist2(rally, r.m_20185_(), r.m_20189_());
            // Members within 3 blocks of the rally count as in position; 9 is that distance
            // squared.
            if (dr > 3.0 * 3.0) {
                if (debugEnabled) debugMove(level, r, s.center, "TIENE la linea (raduno)");
                moveThrottled(r, rally.m_123341_() + 0.5, rally.m_123342_(), rally.m_123343_() + 0.5, now, 1.15);
            } else {
                if (debugEnabled) debugMove(level, r, s.center, "IN attesa (esca)");
                // In position but the bait is still far: keep facing the threat.
                if (r.m_21573_().m_26571_()) {
                    r.m_21563_().m_24946_(z.cx, r.m_20188_(), z.cz);
                }
            }
        }
    }

    // ----- peace patrol -----

    /**
     * In peace the patrol runs only while a player is within
     * {@code SQUAD_PEACE_PATROL_PLAYER_RANGE} of the village; returns false
     * otherwise so the caller skips this village. A range <= 0 disables the gate
     * (always patrol), as does a missing village center.
     */
    private static boolean peacePatrolVisible(ServerLevel level, VillageNPCGroupManager.NPCGroup g) {
        double range = VRConfig.COMMON.SQUAD_PEACE_PATROL_PLAYER_RANGE.get();
        if (range <= 0.0D) return true;
        BlockPos c = g.patrolCenter;
        if (c == null) return true;
        return level.m_45914_(c.m_123341_() + 0.5, c.m_123342_() + 0.5, c.m_123343_() + 0.5, range);
    }

    /**
     * PEACE patrol for one squad. Members with a live enemy target fight it; the
     * captain (or, with no live captain, each member) walks the squad's route;
     * the other members catch up with the captain when more than 6 blocks away,
     * unless the captain has fallen or is stuck well below them.
     */
    private static void peacePatrol(ServerLevel level, VillageNPCGroupManager.NPCGroup g, Squad s, long now) {
        AbstractRecruitEntity cap = actingCaptain(level, s);   // the live captain now leading, if any
        for (UUID id : s.members) {
            Entity e = level.m_8791_(id);
            if (!(e instanceof AbstractRecruitEntity r) || !r.m_6084_()) continue;
            // Clear the rest flag so the soldier stays on duty.
            if (r.getShouldRest()) r.setShouldRest(false);

            LivingEntity tgt = r.m_5448_();
            // In peace there are no zones; only a recruit's own faction-enemy target is fought.
            if (tgt != null && tgt.m_6084_() && FactionTargeting.isEnemy(r, tgt)) {
                // Defend first.
                RecruitTargetStickiness.noteGroupAssignment(r, tgt);
                // Ranged attacker: keep a firing distance.
                boolean rangedHandled = RangedCombat.enabled()
                        && RangedCombat.isRanged(r) && RangedCombat.keepDistance(r, tgt, now);
                if (!rangedHandled) {
                    // melee / ranged not handled: close the distance; strike only
                    // in melee range.
                    if (r.m_20280_(tgt) >= 3.0 * 3.0) {
                        if (debugEnabled) debugMove(level, r, s.center, "INGAGGIA " + enemyName(tgt) + " (pace)");
                        moveThrottled(r, tgt.m_20185_(), tgt.m_20186_(), tgt.m_20189_(), now, 1.2);
                    } else {
                        if (debugEnabled) debugMove(level, r, s.center, "MISCHIA su " + enemyName(tgt) + " (pace)");
                        meleeStrike(r, tgt, now);
                    }
                } else {
                    if (debugEnabled) debugMove(level, r, s.center, "RANGED su " + enemyName(tgt) + " (pace)");
                }
            } else if (cap == null || r == cap) {
                // CAPTAIN (or a captainless member): walks the assigned road
                // toward successive waypoints.
                captainRoutePatrol(level, s, r, now);
            } else if (!StuckRecoveryManager.isFallen(cap.m_20148_())
                    && !(cap.m_20186_() < r.m_20186_() - VRConfig.COMMON.STUCK_BELOW_SURFACE.get())) {
                // SQUAD STAYS TOGETHER: catch up with the captain when more than 6
                // blocks away, re-pathing when the step has ended or once a second.
                // A fallen or sunken captain is not followed.
                double d = r.m_20280_(cap);
                // 36 is 6 blocks squared.
                if (d > 36.0 && (r.m_21573_().m_26571_() || r.f_19797_ % 20 == 0)) {
                    if (debugEnabled) debugMove(level, r, s.center, "SEGUE il capitano (pattuglia)");
                    moveThrottled(r, cap.m_20185_(), cap.m_20186_(), cap.m_20189_(), now, 1.15);
                }
            }
        }
    }

    /**
     * ROAD-FOLLOWING captain patrol. The captain walks toward one route waypoint
     * at a time and picks the next (ping-pong along the route) once within 2
     * blocks of it or after a 200-tick timeout; while walking it re-paths only
     * when its navigation has ended. Falls back to a random walk around the zone
     * anchor when the squad has no route.
     */
    private static void captainRoutePatrol(ServerLevel level, Squad s, AbstractRecruitEntity cap, long now) {
        List<BlockPos> path = s.patrolPath;
        if (path == null || path.isEmpty()) {
            ringFallback(level, s, cap, now);
            return;
        }
        boolean timedOut = now >= s.patrolPickAt;
        // Still walking to the current target and not yet due to pick another:
        // leave the navigation alone (no retarget stutter).
        if (s.roadTarget != null && !timedOut) {
            double d2 = horizDist2(s.roadTarget, cap.m_20185_(), cap.m_20189_());
            // 4.0 is 2 blocks squared, the arrival distance in the method comment.
            if (d2 > 4.0) {
                // Not there yet: keep walking (re-path only if the step ended, to
                // recover from being knocked off the route).
                if (cap.m_21573_().m_26571_() && now >= s.roadRepathAt) {
                    int ty = VillagePatrolRoads.surfaceY(level, s.roadTarget.m_123341_(), s.roadTarget.m_123343_());
                    if (ty != Integer.MIN_VALUE) cap.m_21573_().m_26519_(s.roadTarget.m_123341_() + 0.5, ty, s.roadTarget.m_123343_() + 0.5, 1.0D);
                    // The 10-tick gap keeps a captain whose navigation keeps ending from being
                    // re-pathed on every call.
                    s.roadRepathAt = now + 10L;
                }
                return;
            }
        }

        // At a waypoint (or none yet): advance the ping-pong, skipping vertices
        // with no surface height.
        BlockPos chosen = null; int chosenY = 0;
        // One try per vertex bounds the loop, so a path whose vertices all lack a surface height
        // cannot spin forever; the pick time is then pushed 40 ticks out.
        for (int tries = 0; tries < path.size(); tries++) {
            s.pathIdx += s.pathDir;
            // Example with a 5-vertex path: index 4 stepping +1 reaches 5, bounces to 3 and turns
            // to -1. Index 0 stepping -1 reaches -1, bounces to 1 and turns to +1. A one-vertex
            // path stays at index 0.
            if (s.pathIdx >= path.size()) { s.pathIdx = Math.max(0, path.size() - 2); s.pathDir = -1; }
            else if (s.pathIdx < 0) { s.pathIdx = Math.min(path.size() - 1, 1); s.pathDir = 1; }
            BlockPos p = path.get(s.pathIdx);
            int ty = VillagePatrolRoads.surfaceY(level, p.m_123341_(), p.m_123343_());
            if (ty != Integer.MIN_VALUE) { chosen = p; chosenY = ty; break; }
        }
        if (chosen == null) { s.patrolPickAt = now + 40L; return; }
        cap.m_21573_().m_26519_(chosen.m_123341_() + 0.5, chosenY, chosen.m_123343_() + 0.5, 1.0D);
        if (debugEnabled) debugMove(level, cap, s.center, "PATTUGLIA waypoint #" + s.pathIdx + " (" + chosen.m_123341_() + "," + chosen.m_123343_() + ") dir" + s.pathDir);
        s.roadTarget = chosen;
        // At 20 ticks per second this is 10 seconds. The peace pass itself runs only every
        // PEACE_MOVE_PERIOD ticks.
        s.patrolPickAt = now + 200L; // safety re-pick if it stalls before arriving
    }

    private static void ringFallback(ServerLevel level, Squad s, AbstractRecruitEntity cap, long now) {
        // Angle and distance are each drawn uniformly, so picks cluster toward the anchor rather
        // than spreading evenly over the disc.
        double zoneR = VRConfig.COMMON.SQUAD_ZONE_RADIUS.get() * 0.6;
        if (now >= s.nextPatrolPick || cap.m_21573_().m_26571_()) {
            double ang = cap.m_217043_().m_188500_() * Math.PI * 2.0;
            double dist = cap.m_217043_().m_188500_() * zoneR;
            int tx = s.zone.m_123341_() + (int) Math.round(Math.cos(ang) * dist);
            int tz = s.zone.m_123343_() + (int) Math.round(Math.sin(ang) * dist);
            int ty = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, tx, tz);
            cap.m_21573_().m_26519_(tx + 0.5, ty, tz + 0.5, 1.0D);
            if (debugEnabled) debugMove(level, cap, s.center, "VAGA attorno all'ancora (" + tx + "," + tz + ")");
            // The next pick comes 60 ticks plus a random extra later, or earlier if the navigation
            // ends first.
            s.nextPatrolPick = now + 60 + cap.m_217043_().m_188503_(60);
        }
    }

    // ----- movement helpers --------------------------------------------------

    /**
     * Per-recruit throttle state for {@link #moveThrottled}: the game time of the
     * next due navigation recalculation, the earliest allowed one, and the last
     * destination issued.
     */
    private static final class Repath {
        long nextGameTime;
        long minNextGameTime; // earliest allowed re-path (floor), from the distance to the destination
        double tx, ty, tz;
    }

    /**
     * Melee strike: face the enemy; within attack reach, attack and stop
     * navigating, otherwise close in.
     */
    private static void meleeStrike(AbstractRecruitEntity r, LivingEntity enemy, long now) {
        r.m_21563_().m_24960_(enemy, 30.0F, 30.0F);
        double d = r.m_20275_(enemy.m_20185_(), enemy.m_20186_(), enemy.m_20189_());
        double reachSqr = com.talhanation.recruits.util.AttackUtil.getAttackReachSqr(r);
        if (d <= reachSqr) {
            com.talhanation.recruits.util.AttackUtil.performAttack(r, enemy);
            // Dropping the entry clears both the due time and the floor, so the next move after a
            // swing is not held back.
            REPATHS.remove(r);  // next move re-paths immediately
            r.m_21573_().m_26573_();
        } else {
            moveThrottled(r, enemy.m_20185_(), enemy.m_20186_(), enemy.m_20189_(), now, 1.2);
        }
    }

    /**
     * Throttled navigation shared by the engage/hold/peace/strike moves: re-paths
     * when due, when the destination moved more than 2 blocks, or when navigation
     * has ended -- but never before a distance-based floor, and only while the
     * per-tick budget lasts.
     */
    private static void moveThrottled(AbstractRecruitEntity r, double x, double y, double z, long now, double speed) {
        Repath rp = REPATHS.computeIfAbsent(r, k -> new Repath());
        if (now < rp.minNextGameTime) return;                 // still inside the distance floor
        // A new Repath starts at the origin with both times at zero, so the first call for a
        // recruit always re-paths.
        double movedSqr = (x - rp.tx) * (x - rp.tx) + (y - rp.ty) * (y - rp.ty) + (z - rp.tz) * (z - rp.tz);
        boolean dueNow = now >= rp.nextGameTime || movedSqr > REPATH_MOVE_SQR
                || r.m_21573_().m_26571_();
        if (!dueNow) return;
        // A recruit turned away by an empty budget keeps its state untouched, so it is due again
        // next tick, when the budget is back to MOVE_BUDGET_PER_TICK.
        if (moveBudget <= 0) return;
        moveBudget--;
        r.m_21573_().m_26519_(x, y, z, speed);
        rp.nextGameTime = now + REPATH_PERIOD;
        // Floor the next re-path by the distance to the destination: farther
        // movers re-path less often.
        double d2 = r.m_20275_(x, y, z);
        // Example: a destination more than 32 blocks away allows the next re-path after 16 ticks,
        // more than 16 blocks after 8 ticks, and otherwise after 4.
        long floor = d2 > 32.0 * 32.0 ? REPATH_MIN * 4 : (d2 > 16.0 * 16.0 ? REPATH_MIN * 2 : REPATH_MIN);
        rp.minNextGameTime = now + floor;
        rp.tx = x; rp.ty = y; rp.tz = z;
    }

    // ----- debug ticker (surgical, transition-only, per recruit) -------------

    /**
     * Report a recruit's movement DIRECTIVE when it changes, naming the action
     * and (where relevant) the enemy. Nothing is emitted unless
     * {@link #debugEnabled}. It fires only when the {@code label} differs from
     * the recruit's last one, so passive ticks of the same action are silent.
     */
    private static void debugMove(ServerLevel level, AbstractRecruitEntity r, BlockPos center, String label) {
        if (!debugEnabled) return;
        String prev = DEBUG_LAST.get(r);
        if (label.equals(prev)) return;                 // only log on a transition
        // The label is recorded even when center is null and nothing is sent, so a later call with
        // the same label stays silent.
        DEBUG_LAST.put(r, label);
        if (center == null) return;
        String name = r.m_7755_().getString();
        Component msg = Component.m_237113_("" + net.minecraft.ChatFormatting.DARK_GRAY + "[VR squad] "
                + net.minecraft.ChatFormatting.YELLOW + name
                + net.minecraft.ChatFormatting.GRAY + " -> "
                + net.minecraft.ChatFormatting.AQUA + label);
        // Sent only to players in this level whose nearest managed village is this one.
        for (ServerPlayer p : level.m_6907_()) {
            // isNearestVillage scans every group for each player, so each reported transition
            // costs about groups times players distance checks.
            if (isNearestVillage(level, p, center)) p.m_213846_(msg);
        }
    }

    private static String enemyName(LivingEntity e) {
        return e == null ? "?" : e.m_7755_().getString();
    }

    /** True when {@code center} is the nearest of the managed villages to the player. */
    private static boolean isNearestVillage(ServerLevel level, ServerPlayer p, BlockPos center) {
        BlockPos pp = p.m_20183_();
        BlockPos nearest = null; double bd = Double.MAX_VALUE;
        // Only squad-managed groups count, so a closer unmanaged village does not take the message
        // away.
        for (VillageNPCGroupManager.NPCGroup g : VillageNPCGroupManager.getAllGroups(level).values()) {
            if (g.patrolCenter == null || !GROUP_SQUADS.containsKey(g.groupID)) continue;
            double d = g.patrolCenter.m_123331_(pp);
            if (d < bd) { bd = d; nearest = g.patrolCenter; }
        }
        return nearest != null && nearest.equals(center);
    }

    private static BlockPos squadPos(ServerLevel level, Squad s) {
        if (s.captain != null) {
            Entity e = level.m_8791_(s.captain);
            if (e instanceof AbstractRecruitEntity r && r.m_6084_()) return r.m_20183_();
        }
        for (UUID id : s.members) {
            Entity e = level.m_8791_(id);
            if (e instanceof AbstractRecruitEntity r && r.m_6084_()) return r.m_20183_();
        }
        // With no live member, the squad counts as standing at its anchor for zone assignment.
        return s.zone;
    }

    /** The squad's captain if alive and loaded, else any live member; null if none. */
    private static AbstractRecruitEntity actingCaptain(ServerLevel level, Squad s) {
        if (s.captain != null) {
            Entity e = level.m_8791_(s.captain);
            if (e instanceof AbstractRecruitEntity r && r.m_6084_()) return r;
        }
        for (UUID id : s.members) {
            Entity e = level.m_8791_(id);
            if (e instanceof AbstractRecruitEntity r && r.m_6084_()) return r;
        }
        return null;
    }

    private static AbstractRecruitEntity anyLoadedMember(ServerLevel level, VillageNPCGroupManager.NPCGroup g) {
        if (g.leader != null) {
            Entity le = level.m_8791_(g.leader);
            if (le instanceof AbstractRecruitEntity r && r.m_6084_()) return r;
        }
        for (UUID id : g.members) {
            Entity e = level.m_8791_(id);
            if (e instanceof AbstractRecruitEntity r && r.m_6084_()) return r;
        }
        return null;
    }

    private static double horizDist2(BlockPos a, double x, double z) {
        double dx = a.m_123341_() + 0.5 - x, dz = a.m_123343_() + 0.5 - z;
        return dx * dx + dz * dz;
    }

    // ----- data -------------------------------------------------------------

    /** One sub-squad. {@code zone} anchors its fallback patrol. */
    public static final class Squad {
        String groupID;
        int index;
        UUID captain;
        BlockPos center;            // the village patrol center; engaged members fall back here after giving up a chase
        BlockPos zone;              // endpoint of the squad's first route (its anchor)
        List<BlockPos> patrolPath;   // the squad's route(s), walked back and forth by the captain
        int pathIdx = 0;              // captain's position along its path (ping-pong index)
        int pathDir = 1;              // +1 walking toward the path's end, -1 walking back
        long nextPatrolPick = 0;      // next random pick for the ring fallback
        /**
         * The members set has no defined order, so any pick of "the first" member from it is
         * arbitrary.
         */
        final Set<UUID> members = new HashSet<>();
        // ---- per-tick coordination cache (see the lazy note above) ----------
        int directive = DIR_IDLE;     // DIR_IDLE / DIR_HOLD / DIR_ENGAGE, from the last zone-assignment pass
        Zone assignedZone;            // zone this squad was assigned (live object)
        UUID combatLead;              // the designated close-in leader for an engaged zone
        BlockPos rally;               // hold-the-line anchor when directive == DIR_HOLD
        // roadTarget: the waypoint the captain is walking to (re-picked only on
        // arrival or timeout). Null = none yet.
        BlockPos roadTarget = null;
        long patrolPickAt = 0;
        long roadRepathAt = 0;        // earliest next re-path toward roadTarget
    }

    /** A spatial cluster of enemies (one combat "zone"). */
    private static final class Zone {
        /**
         * Zone does not override equals or hashCode, so zones compare by identity, and moving the
         * centroid does not disturb their use as map keys.
         */
        final List<LivingEntity> enemies = new ArrayList<>();
        double cx, cz;
        void add(LivingEntity e) { enemies.add(e); recompute(); }
        void recompute() {
            // An empty zone keeps its last centroid; pruneZones removes such zones before they are
            // used again.
            if (enemies.isEmpty()) return;
            double sx = 0, sz = 0;
            for (LivingEntity e : enemies) { sx += e.m_20185_(); sz += e.m_20189_(); }
            cx = sx / enemies.size(); cz = sz / enemies.size();
        }
        /** horizontal squared distance from centroid to (x,z). */
        double dist2(double x, double z) { double dx = cx - x, dz = cz - z; return dx * dx + dz * dz; }
    }

    /**
     * Per-village combat state, one per groupID. It is created on first coordination and dropped
     * by rebuildSquads once the village is no longer split.
     */
    private static final class VillageCombat {
        long nextScan = 0;
        List<Zone> zones = new ArrayList<>();
        // Persistent combat leads keyed by zone (reused across re-clustering while
        // any of its squads are still present). Absent = no live member to lead.
        final Map<Zone, UUID> leads = new HashMap<>();
        // Last decision pass's engaged-zone centroids (cx,cz): the hysteresis
        // snapshot used to decide whether a zone keeps engaging.
        List<double[]> hotCentroids = new ArrayList<>();
        // Last decision pass's ranged exchanges: {cx, cz, firingSince}, used to
        // measure how long an exchange with a zone has lasted.
        List<double[]> firing = new ArrayList<>();
    }

}
