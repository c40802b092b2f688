package com.example.villagerecruits.rebellion;

import com.example.villagerecruits.announce.VillageAnnouncer;
import com.example.villagerecruits.assessment.FactionAssessment;
import com.example.villagerecruits.assessment.FactionAssessmentManager;
import com.example.villagerecruits.claim.VillageClaimIntegration;
import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.data.RebellionData;
import com.example.villagerecruits.data.VillageFactionSaveData;
import com.example.villagerecruits.diplomacy.AssaultManager;
import com.example.villagerecruits.diplomacy.VRDiplomacy;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.example.villagerecruits.npcgroups.AttackGroupManager;
import com.example.villagerecruits.npcgroups.VillageNPCGroupManager;
import com.example.villagerecruits.npcgroups.VillageNPCGroupManager.NPCGroup;
import com.example.villagerecruits.util.VRSpawn;
import com.example.villagerecruits.world.VillageChunkLoader;
import com.talhanation.recruits.FactionEvents;
import com.talhanation.recruits.entities.AbstractRecruitEntity;
import com.talhanation.recruits.world.RecruitsDiplomacyManager;
import com.talhanation.recruits.world.RecruitsFaction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.scores.PlayerTeam;

/**
 * Detects village <b>rebellion</b> and turns it into a brand-new enemy
 * faction.
 *
 * <h3>The idea</h3>
 * <p>A faction becomes volatile when it <i>owns more than one village</i>: it
 * has a home center ({@code VillageFaction.center}) plus at least one
 * conquered center (an extra entry in
 * {@code VillageFaction.additionalCenters}).
 *
 * <h3>How it works</h3>
 * <ol>
 *   <li>{@link #tick} scores every conquered centre of every AI village
 *       faction via {@link RebellionScore}.</li>
 *   <li>Every centre above the threshold contributes its garrison group's
 *       leader and a fraction of its members as defectors:
 *       <ul>
 *         <li>a new {@code VillageFaction} is minted
 *             ({@link VillageFactionManager#mintAiFaction}) whose id is
 *             derived from the parent &mdash; {@code "village_rebel_<parent>_<tick>"};</li>
 *         <li>its {@code center} is the rebels' staging point near the
 *             highest-scoring centre (see {@link VRSpawn});</li>
 *         <li>the rebel and the parent are set to {@code ENEMY} both ways
 *             via {@link VRDiplomacy#setSymmetric};</li>
 *         <li>the defectors are deployed as attackers (via
 *             {@link AttackGroupManager#deployAsAttackers}) on the
 *             highest-scoring centre.</li>
 *       </ul>
 *   </li>
 * </ol>
 *
 * <h3>Reconciliation</h3>
 * <ul>
 *   <li>a rebel faction that {@link VillageClaimIntegration} reports as
 *       holding a village is promoted: that village becomes its centre
 *       ({@link #promoteRebel});</li>
 *   <li>a rebel whose parent is gone, whose members are all dead or whose
 *       battle window ran out is <b>disbanded</b> ({@link #disband}).</li>
 * </ul>
 *
 * <p>Disabled entirely by {@code rebellion.enabled}.
 */
public final class VillageRebellionManager {
    private VillageRebellionManager() {}

    /** Marker on every minted rebel faction id. */
    private static final String REBEL_PREFIX = "village_rebel_";

    /** Parent factions with a rebellion currently in flight. */
    private static final Set<String> factionsWithActiveRebellion = new HashSet<>();

    /**
     * Live rebel faction id &rarr; game tick after which the rebel is
     * disbanded unless it has claimed a village of its own.
     */
    private static final Map<String, Long> rebelDeadline = new HashMap<>();

    /** Ticks a rebel group has to fight before being routed. */
    private static final long BATTLE_WINDOW = 6000L; // ~5 min

    /** Rebel factions that have claimed a village of their own (assigned by
     *  {@link VillageClaimIntegration}); once in here they are exempt from
     *  further reconcile passes. After a reload, a rebel whose claim is
     *  still intact is re-promoted on the first reconcile tick. */
    private static final Set<String> promotedRebels = new HashSet<>();

    /** A candidate conquered centre whose garrison would join the revolt. */
    private static final class Candidate {
        final BlockPos center;
        final NPCGroup group;
        /**
         * Live members after pruning, leader included.
         */
        final int garrison;
        final double score;
        /**
         * Non-leader defectors, always within [0, garrison - 1].
         */
        final int extra;
        final String reason;
        Candidate(BlockPos center, NPCGroup group, int garrison,
            double score, int extra, String reason) {
            this.center = center;
            this.group = group;
            this.garrison = garrison;
            this.score = score;
            this.extra = extra;
            this.reason = reason;
        }
    }

    /**
     * A parent-faction rebellion that has been committed but whose execution
     * is deferred while its villages' chunks warm up;
     * {@link #tickPending} runs it once {@code fireAtTick} is reached.
     */
    private static final class PendingRebellion {
        final VillageFaction parent;
        final List<Candidate> qualifying;
        /**
         * Always at least one tick after the tick the rebellion was committed.
         */
        final long fireAtTick;
        PendingRebellion(VillageFaction parent, List<Candidate> qualifying,
            long fireAtTick) {
            this.parent = parent;
            this.qualifying = qualifying;
            this.fireAtTick = fireAtTick;
        }
    }

    /** Parent id &rarr; pending rebellion whose split is warming up. */
    private static final Map<String, PendingRebellion> pendingRebellions =
        new HashMap<>();

    // ── Public entry point ──────────────────────────────────────────────

    /**
     * Scans the AI village factions and starts a rebellion where conquered
     * centres score above the threshold. Does nothing when rebellion is
     * disabled or no qualifying conquered centres exist.
     */
    public static void tick(ServerLevel level) {
        if (!VRConfig.COMMON.REBELLION_ENABLED.get()) return;
        long now = level.m_46467_();

        RebellionData data = RebellionData.get(level);

        // Only AI-controlled village factions can rebel.
        for (VillageFaction parent : VillageFactionManager.getAllFactions()) {
            String pid = parent.id;
            if (pid == null || !VillageFactionManager.isAiVillageFaction(pid))
                continue;
            if (pid.startsWith(REBEL_PREFIX)) continue;       // rebels don't rebel
            if (factionsWithActiveRebellion.contains(pid)) continue;
            if (pendingRebellions.containsKey(pid)) continue;
            if (hasActiveRebelFor(pid)) continue;             // a split is mid-fight

            List<BlockPos> centers = VillageFactionManager
                .getAllCentersOfFaction(parent);
            if (centers == null || centers.size() <= 1) continue; // no conquered
                                                              // centre

            FactionAssessment assess = FactionAssessmentManager.get(pid);

            // Score every conquered centre and keep those whose garrison
            // group would actually defect (above the configured threshold,
            // above the minimum garrison size).
            List<Candidate> qualifying = new ArrayList<>();
            if (parent.additionalCenters != null) {
                for (BlockPos center : parent.additionalCenters) {
                    // additionalCenters may repeat the home centre; skipping it keeps scoring to
                    // conquered centres only.
                    if (center == null || center.equals(parent.center)) continue;
                    if (data.isOnCooldown(center, now)) continue;

                    NPCGroup group = VillageNPCGroupManager.findVillageGroupNear(
                        level, pid, center, 64.0);
                    if (group == null || group.leader == null) continue;
                    int garrison = VillageNPCGroupManager.pruneAndCountMembers(
                        level, group);
                    // A garrison of one is only the leader, with no member to pick as an extra;
                    // the second test rejects it even when the configured minimum is 1 or less.
                    if (garrison < VRConfig.COMMON.REBELLION_MIN_GARRISON.get()
                        || garrison - 1 <= 0) continue;

                    RebellionScore.Result score = RebellionScore.compute(
                        level, parent, center, group, assess);
                    // The threshold is inclusive: a score equal to it qualifies.
                    if (score.total >= VRConfig.COMMON.REBELLION_THRESHOLD.get()) {
                        double maxFrac = VRConfig.COMMON
                            .REBELLION_MAX_DEFECTOR_FRACTION.get();
                        int extra = computeExtra(score.total * maxFrac, garrison);
                        qualifying.add(new Candidate(center, group, garrison,
                            score.total, extra, score.reason()));
                    }
                }
            }
            if (qualifying.isEmpty()) continue;
            // Descending, so index 0 is the centre used for staging and for the attack.
            qualifying.sort((a, b) -> Double.compare(b.score, a.score));

            // Offline: defer the whole split until the conquered villages'
            // chunks are loaded; otherwise act this very tick.
            beginRebellion(level, parent, qualifying, data, now);
        }
    }

    /**
     * Runs the rebellion right away when every candidate centre is loaded or
     * offline battle loading is disabled. Otherwise:
     * <ol>
     *   <li>every candidate's centre chunks are held loaded;</li>
     *   <li>the rebellion is queued in {@link #pendingRebellions} and the
     *       parent is added to {@link #factionsWithActiveRebellion} until
     *       {@link #tickPending} fires it after the warm-up.</li>
     * </ol>
     */
    private static void beginRebellion(ServerLevel level, VillageFaction parent,
        List<Candidate> qualifying, RebellionData data, long now) {
        boolean allLoaded = true;
        for (Candidate c : qualifying) {
            // One unloaded centre is enough to take the deferred path.
            if (!level.m_143340_(c.center)) { allLoaded = false; break; }
        }
        // With offline loading disabled the rebellion runs at once, even over unloaded centres.
        if (allLoaded || !VRConfig.COMMON.OFFLINE_BATTLE_LOADING_ENABLED
            .get()) {
            executeRebellion(level, parent, qualifying, data, now);
            return;
        }
        // Skip this rebellion when the offline-action throttle won't let
        // another one start for these centres.
        BlockPos[] centers = new BlockPos[qualifying.size()];
        for (int i = 0; i < qualifying.size(); i++) {
            centers[i] = qualifying.get(i).center;
        }
        // Checked before any chunk is held or any marker set, so a refused rebellion leaves no
        // state and tick re-scores the parent on a later pass.
        if (!com.example.villagerecruits.world.OfflineActionThrottle.canStart(
            level, com.example.villagerecruits.world.OfflineActionThrottle
                .Kind.WORLD, centers)) {
            return;
        }
        long loadTicks = VRConfig.COMMON.OFFLINE_BATTLE_LOAD_TICKS.get();
        for (Candidate c : qualifying) {
            VillageChunkLoader.hold(level, c.center, loadTicks,
                "rebellion: warming up village to desert "
                + "(VillageRebellionManager, against " + parent.id + ")");
        }
        com.example.villagerecruits.world.OfflineActionThrottle.noteStarted(
            level, com.example.villagerecruits.world.OfflineActionThrottle
                .Kind.WORLD, centers);
        // Floor of one tick: a configured warm-up of 0 still puts fireAtTick after now, so
        // tickPending never fires it in the tick it was queued.
        long warmup = Math.max(1, VRConfig.COMMON.OFFLINE_BATTLE_WARMUP_TICKS
            .get());
        pendingRebellions.put(parent.id,
            new PendingRebellion(parent, qualifying, now + warmup));
        // Together with the pending entry this makes tick skip the parent for the whole warm-up.
        factionsWithActiveRebellion.add(parent.id);
    }

    /**
     * Reconciles the live rebels, then runs pending rebellions whose warm-up
     * (set by {@link #beginRebellion}) has elapsed. Inert while rebellion is
     * disabled.
     */
    public static void tickPending(ServerLevel level) {
        if (!VRConfig.COMMON.REBELLION_ENABLED.get()) return;

        // Runs on every pass, even with nothing pending, because live rebels must be promoted,
        // disbanded or redeployed regardless.
        reconcile(level);

        if (pendingRebellions.isEmpty()) return;
        long now = level.m_46467_();

        RebellionData data = RebellionData.get(level);
        Iterator<Map.Entry<String, PendingRebellion>> it =
            pendingRebellions.entrySet().iterator();
        while (it.hasNext()) {
            PendingRebellion pr = it.next().getValue();
            if (now < pr.fireAtTick) continue;
            it.remove();
            // Release the reservation; executeRebellion re-adds the marker
            // once the rebel faction is minted.
            factionsWithActiveRebellion.remove(pr.parent.id);
            executeRebellion(level, pr.parent, pr.qualifying, data, now);
        }
    }

    /** Builds the rebellion itself &mdash; see {@link #beginRebellion} for
     *  the offline wrapper that defers this call until the conquered
     *  village(s)' chunks are loaded. */
    private static void executeRebellion(ServerLevel level,
        VillageFaction parent, List<Candidate> qualifying,
        RebellionData data, long now) {
        // tick sorts candidates by descending score; the forced path passes exactly one.
        Candidate ring = qualifying.get(0); // highest score
        if (ring.group == null || ring.group.leader == null) return; // defensive
        // Stage the rebels at a random spot about 45 blocks from the top
        // candidate's centre.
        double angle = level.f_46441_.m_188500_() * Math.PI * 2.0;
        BlockPos staging = VRSpawn.deploySpotAround(level, ring.center,
            45.0, angle);
        if (staging == null) staging = ring.center.m_7918_(24, 0, 0); // last resort
        if (VRConfig.COMMON.OFFLINE_BATTLE_LOADING_ENABLED.get()) {
            // Keep the staging area loaded while the rebels gather there.
            VillageChunkLoader.hold(level, staging,
                VRConfig.COMMON.OFFLINE_BATTLE_LOAD_TICKS.get(),
                "rebellion: rebel staging area "
                + "(VillageRebellionManager, rebels against " + parent.id + ")");
        }
        // The tick suffix keeps ids distinct across rebellions of the same parent; parentOf
        // depends on this trailing "_<tick>".
        String rebelId = REBEL_PREFIX + parent.id + "_" + now;

        // 1. Mint the rebel faction. Colour avoids the parent's exact team
        //    colour.
        VillageFaction rebel = mintRebel(level, rebelId, staging, parent.id);
        // Returns before war, marker or deadline are recorded, so nothing from this attempt blocks
        // a later one.
        if (rebel == null) return;

        // 2. Declare war (symmetric).
        declareWar(level, rebelId, parent.id);

        // 3. Book the rebellion and start its battle window.
        factionsWithActiveRebellion.add(parent.id);
        // hasActiveRebelFor looks at this entry, so tick starts no second split for the parent
        // until reconcile promotes or disbands the rebel.
        rebelDeadline.put(rebelId, now + BATTLE_WINDOW);

        // 4. Per candidate: defect the leader and the picked members to the
        //    rebel faction, put the centre on cooldown and announce it.
        List<UUID> allDefectors = new ArrayList<>();
        // Every candidate's defectors gather at the single staging point, but each centre gets its
        // own cooldown and announcement.
        for (Candidate c : qualifying) {
            UUID leaderId = c.group.leader;
            List<UUID> extras = pickDefectors(c.group, leaderId, c.extra);
            VillageNPCGroupManager.defectMembers(level, parent.id, rebelId,
                c.group, leaderId, extras, staging);
            if (leaderId != null) allDefectors.add(leaderId);
            allDefectors.addAll(extras);
            // tick skips this centre through isOnCooldown until the stored tick.
            data.setCooldown(c.center,
                now + VRConfig.COMMON.REBELLION_COOLDOWN_TICKS.get());
            announce(level, parent.id, c.center, c.score, c.reason);
        }

        // 5. Deploy the union of defectors as ONE attack group on the top
        //    candidate's centre.
        AttackGroupManager.deployAsAttackers(level, rebelId, allDefectors,
            ring.center);

        // Record the rebel attack and announce it.
        AssaultManager.recordAttack(rebelId, parent.id, now);
        VillageAnnouncer.announceAttack(level, rebelId, parent.id, ring.center);
    }

    /** Scales the defector fraction to the non-leader garrison, clamped
     *  into {@code [0, garrison-1]}. */
    private static int computeExtra(double fraction, int garrison) {
        // The leader always defects and is not counted here, so the fraction scales only the
        // garrison - 1 other members. Example: score 0.8 times max fraction 0.5 is 0.4; with
        // garrison 11 that is round(0.4 * 10) = 4 extras.
        int extra = (int) Math.round(fraction * (garrison - 1));
        if (extra < 0) extra = 0;
        if (extra > garrison - 1) extra = garrison - 1;
        return extra;
    }

    /**
     * Force a rebellion at the AI village group nearest to {@code origin},
     * bypassing the score threshold &mdash; admin / debug entry point.
     * Never honours cooldowns, never scores: the command is a deliberate
     * force.
     *
     * @param fraction share of the garrison (leader included) that rebels;
     *                 the defector count is clamped to the rest of the
     *                 garrison.
     * @return a message describing the rebellion that fired, or why none
     *         did.
     */
    public static String forceRebellion(ServerLevel level, BlockPos origin,
        double fraction) {
        if (!VRConfig.COMMON.REBELLION_ENABLED.get()) {
            return "Rebellions are disabled in the config (rebellion.enabled).";
        }
        // Find the nearest non-attack village group of an AI (non-rebel)
        // faction.
        NPCGroup group = null;
        String pid = null;
        BlockPos bestCenter = null;
        double bestSq = Double.MAX_VALUE;
        for (NPCGroup g : VillageNPCGroupManager.getAllGroups(level).values()) {
            // Only standing village groups with a patrol centre and an id are candidates; attack
            // groups are never forced.
            if (g == null || g.isAttackGroup || g.patrolCenter == null
                || g.groupID == null) continue;
            // The faction id is taken as everything before the first "_center_"; idx <= 0 drops
            // ids lacking the marker or with an empty faction part.
            int idx = g.groupID.indexOf("_center_");
            if (idx <= 0) continue;
            String fid = g.groupID.substring(0, idx);
            if (!VillageFactionManager.isAiVillageFaction(fid)) continue;
            if (fid.startsWith(REBEL_PREFIX)) continue; // rebels ≠ parents
            double d = g.patrolCenter.m_123331_(origin);
            if (d < bestSq) { bestSq = d; group = g; pid = fid; bestCenter = g.patrolCenter; }
        }
        if (group == null || pid == null || bestCenter == null) {
            return "No valid village found near you.";
        }
        VillageFaction bestFaction = VillageFactionManager.getFaction(pid);
        if (bestFaction == null) {
            return "The village group '" + pid + "' @ "
                + bestCenter.m_123341_() + "," + bestCenter.m_123343_()
                + " has no registered faction.";
        }
        if (factionsWithActiveRebellion.contains(pid)
            || pendingRebellions.containsKey(pid)
            || hasActiveRebelFor(pid)) {
            return "Faction '" + pid + "' already has an ongoing rebellion.";
        }

        // Only the forced path tries to elect a leader; tick skips groups without one.
        if (group.leader == null) {
            VillageNPCGroupManager.ensureLeader(level, group);
        }
        if (group.leader == null) {
            return "The nearest village ('" + pid + "' @ "
                + bestCenter.m_123341_() + "," + bestCenter.m_123343_()
                + ") has no loaded members to elect a leader to rebel.";
        }
        int garrison = VillageNPCGroupManager.pruneAndCountMembers(level, group);
        // Same rule as tick: the leader alone is not enough to split.
        if (garrison <= 1) {
            return "The nearest village has too small a garrison to rebel ("
                + garrison + ").";
        }

        // Force path bypasses the threshold: the target count includes the
        // leader; the extra defectors are clamped to the rest of the garrison.
        int target = (int) Math.round(fraction * garrison);
        int extra = Math.max(0, Math.min(garrison - 1,
            target - 1));
        RebellionData data = RebellionData.get(level);
        List<Candidate> qualifying = new ArrayList<>();
        // The score of 1.0 only feeds the announcement; no threshold is checked here.
        qualifying.add(new Candidate(bestCenter, group, garrison, 1.0, extra,
            "a forced uprising"));
        // Goes through the same offline warm-up as a scored rebellion.
        beginRebellion(level, bestFaction, qualifying, data, level.m_46467_());
        // beginRebellion returns nothing, so success is read from the state it leaves: a pending
        // entry when deferred, or the marker and deadline when run at once. A throttle refusal or
        // a failed mint leaves none of these.
        if (!hasRebellionFor(pid)) {
            return "No rebellion started for '" + pid + "': the offline throttle refused it or the rebel faction could not be created.";
        }
        return "Rebellion forced for '" + pid + "' @ "
            + bestCenter.m_123341_() + "," + bestCenter.m_123343_()
            + " — leader + " + extra + " defectors (garrison " + garrison + ").";
    }

    // ── Rebel faction creation ──────────────────────────────────────────

    /** Mint the rebel with its centre locked at the staging point. Colour
     *  avoids the parent's exact team colour. */
    private static VillageFaction mintRebel(ServerLevel level,
        String rebelId, BlockPos staging, String parentId) {
        Integer avoidRgb = parentTeamColor(parentId);
        VillageFaction rebel = VillageFactionManager.mintAiFaction(level,
            rebelId, VillageFactionManager.getVillageOwnerName(rebelId),
            avoidRgb);
        if (rebel == null) return null;
        rebel.center = staging;
        rebel.centerLocked = true;
        rebel.roadsGenerated = true;
        VillageFactionSaveData.get(level).m_77762_();
        return rebel;
    }

    /** Look up the parent's recruit-API faction colour (or null) so the
     *  rebel can avoid it. */
    private static Integer parentTeamColor(String parentId) {
        if (FactionEvents.recruitsFactionManager == null) return null;
        RecruitsFaction pf = FactionEvents.recruitsFactionManager.getFactionByStringID(
            parentId);
        return pf != null ? pf.getTeamColor() : null;
    }

    /** Symmetric ENEMY between the rebel and its parent, set through
     *  {@link VRDiplomacy#setSymmetric}. Skipped when the recruits
     *  diplomacy manager isn't available. */
    private static void declareWar(ServerLevel level, String rebelId,
        String parentId) {
        RecruitsDiplomacyManager diplo = FactionEvents.recruitsDiplomacyManager;
        if (diplo == null) return;
        VRDiplomacy.setSymmetric(diplo, rebelId, parentId,
            RecruitsDiplomacyManager.DiplomacyStatus.ENEMY, level);
    }

    /** Pick up to {@code extra} non-leader members (in roster order, so
     *  the choice is stable) to defect. */
    private static List<UUID> pickDefectors(NPCGroup group, UUID leaderId,
        int extra) {
        List<UUID> out = new ArrayList<>();
        // Zero or negative yields an empty list, so only the leader defects.
        if (extra <= 0) return out;
        for (UUID id : group.members) {
            // The leader is skipped by id; roster order decides which members are chosen.
            if (id.equals(leaderId)) continue;
            out.add(id);
            if (out.size() >= extra) break;
        }
        return out;
    }

    // ── Reconciliation (promote / disband) ──────────────────────────────

    /**
     * Resolves every live, unpromoted rebel faction:
     * <ol>
     *   <li>a rebel that holds a claimed village &rarr; promote;</li>
     *   <li>a rebel whose parent is gone, whose window ran out or whose
     *       members are all dead &rarr; disband;</li>
     *   <li>otherwise living rebels that are not attacking yet are sent
     *       against the parent's nearest centre.</li>
     * </ol>
     * Promoting or disbanding a rebel releases its parent's
     * {@link #factionsWithActiveRebellion} marker.
     */
    private static void reconcile(ServerLevel level) {
        boolean cleanupNeeded = false;
        long now = level.m_46467_();
        for (VillageFaction f : VillageFactionManager.getAllFactions()) {
            String id = f.id;
            if (id == null || !id.startsWith(REBEL_PREFIX)) continue;
            // Promoted rebels are never revisited; once reset clears this set, a rebel still
            // holding a claim takes the promotion branch again.
            if (promotedRebels.contains(id)) continue;
            String parentId = parentOf(id);

            // Handoff completion: does the claim ledger report a village
            // held by this rebel?
            List<BlockPos> claimed = VillageClaimIntegration.getCentersForFaction(
                level, id);
            if (claimed != null && !claimed.isEmpty()) {
                // Take the first claimed centre.
                BlockPos realCenter = claimed.get(0);
                promoteRebel(level, f, realCenter);
                promotedRebels.add(id);
                // Dropping both the parent marker and the deadline lets the parent rebel again,
                // since hasActiveRebelFor no longer sees this rebel.
                factionsWithActiveRebellion.remove(parentId);
                rebelDeadline.remove(id);
                continue;
            }

            // No real village yet: resolve on a timer. If the parent has
            // fallen, or the deadline passed, or every rebel is gone,
            // disband.
            Long deadline = rebelDeadline.get(id);
            // A rebel without an entry, as after reset cleared the map, gets a full window from
            // now instead of being disbanded at once.
            if (deadline == null) {
                deadline = now + BATTLE_WINDOW;
                rebelDeadline.put(id, deadline);
            }

            VillageFaction parent = VillageFactionManager.getFaction(parentId);
            boolean wiped = rebelWipedOut(level, f);
            // A parent that no longer resolves ends the rebellion as surely as a lost fight.
            if (parent == null || now > deadline || wiped) {
                disband(level, f);
                factionsWithActiveRebellion.remove(parentId);
                rebelDeadline.remove(id);
                // The empty-faction cleanup runs once after the loop rather than while
                // getAllFactions is being iterated.
                cleanupNeeded = true;
                continue;
            }

            // Still fighting: send living rebels that aren't attacking yet
            // against the parent's nearest centre.
            List<UUID> idle = new ArrayList<>();
            BlockPos origin = f.center;
            for (UUID uuid : new ArrayList<>(f.recruits)) {
                Entity e = level.m_8791_(uuid);
                if (e instanceof AbstractRecruitEntity r
                    && r.m_6084_() && !r.m_213877_()
                    && !r.getPersistentData().m_128471_("VR_Attacker")) {
                    idle.add(uuid);
                    // With no centre on the rebel, the first idle rebel's position is used to find
                    // the parent's nearest centre.
                    if (origin == null) origin = r.m_20183_();
                }
            }
            if (idle.isEmpty()) continue;
            BlockPos target = VillageFactionManager.getNearestCenterOfFaction(
                level, parent, origin);
            if (target != null) {
                AttackGroupManager.deployAsAttackers(level, id, idle, target);
            }
        }
        if (cleanupNeeded) VillageFactionManager.cleanupEmptyFactions(level);
    }

    /** {@code true} when the roster is empty or every member is dead /
     *  removed; a member whose entity isn't loaded counts as alive. */
    private static boolean rebelWipedOut(ServerLevel level, VillageFaction rebel) {
        if (rebel.recruits.isEmpty()) return true;
        for (UUID uuid : rebel.recruits) {
            Entity e = level.m_8791_(uuid);
            // An unloaded member counts as alive and ends the check, so a rebel with any unloaded
            // member is never wiped out here; only the parent or deadline test can disband it.
            if (e == null) return false; // still loading
            // A loaded entity that is not a recruit, or is dead or removed, counts as gone.
            if (e instanceof AbstractRecruitEntity r
                && r.m_6084_() && !r.m_213877_()) {
                return false;
            }
        }
        return true;
    }

    /** Promote a rebel that has claimed a village: that village becomes
     *  its locked {@code center} and is dropped from its own
     *  {@code additionalCenters}. */
    private static void promoteRebel(ServerLevel level, VillageFaction rebel,
        BlockPos realCenter) {
        rebel.center = realCenter;
        rebel.centerLocked = true;
        if (rebel.additionalCenters != null) {
            rebel.additionalCenters.remove(realCenter);
        }
        VillageFactionSaveData.get(level).m_77762_();
    }

    /** Tear down a rebel faction that failed &mdash; discard all members,
     *  remove them from every {@link NPCGroup}, remove its scoreboard team
     *  and recruit faction, and clear its centres and roster. */
    private static void disband(ServerLevel level, VillageFaction rebel) {
        String id = rebel.id;
        for (UUID uuid : new ArrayList<>(rebel.recruits)) {
            // Group removal happens for every member, loaded or not.
            VillageNPCGroupManager.removeFromAllGroups(level, uuid);
            Entity e = level.m_8791_(uuid);
            if (e instanceof AbstractRecruitEntity r) {
                r.m_146870_();
            } else {
                // Not loaded: discarded when it joins the level again.
                VillageFactionSaveData.get(level).deletedRecruits.add(uuid);
            }
        }
        // Remove the rebel's scoreboard team.
        PlayerTeam team = level.m_6188_().m_83489_(id);
        if (team != null) {
            // Failures are swallowed so the rest of the teardown still runs.
            try { level.m_6188_().m_83475_(team); }
            catch (Throwable ignored) {}
        }
        // A failure here, a missing manager included, does not stop the centres and roster from
        // being cleared below.
        try {
            FactionEvents.recruitsFactionManager.removeTeam(id);
            FactionEvents.recruitsFactionManager.save(level);
        } catch (Throwable ignored) {}
        // Clear the rebel's centres and roster.
        rebel.center = null;
        if (rebel.additionalCenters != null) {
            rebel.additionalCenters.clear();
        }
        rebel.recruits.clear();
        VillageFactionSaveData.get(level).m_77762_();
    }

    // ── Integration / public hooks ──────────────────────────────────────

    /**
     * Marks the parent as having a rebellion handled elsewhere, so
     * {@link #tick} won't start another on top of it.
     */
    public static void reserveExternalRebellion(String parentId) {
        // Sets the marker only; releasing it later leaves any pending entry or live rebel in
        // place, and those still keep hasRebellionFor true.
        if (parentId != null) factionsWithActiveRebellion.add(parentId);
    }

    /** Inverse of {@link #reserveExternalRebellion} — remove the marker. */
    public static void releaseExternalRebellion(String parentId) {
        if (parentId != null) factionsWithActiveRebellion.remove(parentId);
    }

    /** {@code true} when this parent is in the middle of a rebellion
     *  (active marker, still waiting for the chunk-load warming, or a
     *  live rebel faction). */
    public static boolean hasRebellionFor(String parentId) {
        if (parentId == null) return false;
        return factionsWithActiveRebellion.contains(parentId)
            || pendingRebellions.containsKey(parentId)
            || hasActiveRebelFor(parentId);
    }

    /** {@code true} when this parent currently has an unpromoted rebel
     *  faction in {@link #rebelDeadline}. */
    private static boolean hasActiveRebelFor(String parentId) {
        for (String rebelId : rebelDeadline.keySet()) {
            // Promoted rebels are normally already gone from rebelDeadline; the set check guards
            // the case where an entry remains.
            if (parentId.equals(parentOf(rebelId)) && !promotedRebels.contains(rebelId)) return true;
        }
        return false;
    }

    /** Recover the parent id from a minted rebel id
     *  ({@code village_rebel_<parent>_<tick>}). */
    private static String parentOf(String rebelId) {
        // Strips the prefix, then cuts at the last underscore so parent ids that contain
        // underscores survive. Example: "village_rebel_north_keep_24000" gives tail
        // "north_keep_24000" and parent "north_keep". A tail with no underscore past index 0 is
        // returned whole.
        String tail = rebelId.substring(REBEL_PREFIX.length());
        int last = tail.lastIndexOf('_');
        return last > 0 ? tail.substring(0, last) : tail;
    }

    // ── Chat surface ────────────────────────────────────────────────────

    /** Announces the rebellion, ignoring any failure. */
    private static void announce(ServerLevel level, String parentId,
        BlockPos center, double score, String reason) {
        try {
            VillageAnnouncer.announceRebellion(level, parentId, center, score,
                reason);
        } catch (Throwable ignored) {}
    }

    public static void reset() {
        // Pending rebellions are dropped without running; rebels still holding a claim are
        // promoted again on the next reconcile.
        factionsWithActiveRebellion.clear();
        rebelDeadline.clear();
        promotedRebels.clear();
        pendingRebellions.clear();
    }
}
