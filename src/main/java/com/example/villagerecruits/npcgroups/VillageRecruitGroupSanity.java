package com.example.villagerecruits.npcgroups;

import com.example.villagerecruits.claim.VillageClaimIntegration;
import com.example.villagerecruits.economy.merchant.VillageMerchantManager;
import com.example.villagerecruits.entities.ai.VillageDefendGoal;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.talhanation.recruits.entities.AbstractRecruitEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.WrappedGoal;
import net.minecraft.world.level.Level;

/**
 * Tick-based group sanity for village recruits.
 *
 * <p>Player-owned recruits are pulled out of every village-group set and
 * stripped of village goals so they don't follow both the player and a
 * village patrol simultaneously.</p>
 */
public class VillageRecruitGroupSanity {

    private static final double REINTEGRATE_RADIUS = 96d;

    /**
     * Round-robin cursor over a UUID snapshot. The index survives between calls, so each scan
     * resumes where the last one stopped.
     */
    private static final class SanityQueue {
        final List<UUID> queue = new ArrayList<>();
        int index = 0;
    }
    /**
     * One queue per dimension key. A plain HashMap is not safe for concurrent calls from several
     * threads.
     */
    private static final Map<ResourceKey<Level>, SanityQueue> QUEUES = new HashMap<>();

    private static SanityQueue queueFor(ServerLevel level) {
        return QUEUES.computeIfAbsent(level.m_46472_(), k -> new SanityQueue());
    }

    /**
     * Snapshot of every recruit entity in the level, non-soldiers included; processRecruit filters
     * those out. Resets the cursor.
     */
    public static void rebuildQueue(ServerLevel level) {
        SanityQueue q = queueFor(level);
        q.queue.clear();
        for (Entity e : level.m_142646_().m_142273_()) {
            if (e instanceof AbstractRecruitEntity) q.queue.add(e.m_20148_());
        }
        q.index = 0;
    }

    public static void processSanityTick(ServerLevel level) {
        SanityQueue q = queueFor(level);
        // Rebuilt when empty and on every game tick that is a multiple of 100. New recruits appear
        // within 100 ticks, and the cursor restarts at 0.
        if (q.queue.isEmpty() || level.m_46467_() % 100L == 0L) rebuildQueue(level);
        if (q.queue.isEmpty()) return;

        // At most 600 lookups and 32 fixes per call. With 1,000 recruits one call covers 600, and
        // the next resumes at entry 600 and wraps.
        final int MAX_SCAN = Math.min(q.queue.size(), 600);
        final int MAX_FIX = 32;
        int fixes = 0;

        for (int i = 0; i < MAX_SCAN; i++) {
            if (q.index >= q.queue.size()) q.index = 0;
            UUID id = q.queue.get(q.index++);
            // Recruits no longer in this level resolve to nothing and are skipped.
            Entity e = level.m_8791_(id);
            if (!(e instanceof AbstractRecruitEntity recruit)) continue;
            // Removed or dead recruits lose the sanity tag and are not processed.
            if (recruit.m_213877_() || recruit.m_21224_()) {
                recruit.getPersistentData().m_128473_("VR_SanityFixed");
                continue;
            }
            // Failures are swallowed per recruit so one bad entity doesn't stop the scan. A failed
            // recruit uses no fix slot.
            try {
                if (processRecruit(level, recruit)) {
                    fixes++;
                    if (fixes >= MAX_FIX) return;
                }
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * True if the recruit is owned, has an owner UUID, belongs to a group or
     * has a resolvable owner. Each accessor is guarded on its own so a
     * failing one doesn't hide the others.
     */
    private static boolean isPlayerOwned(AbstractRecruitEntity recruit) {
        try { if (recruit.getIsOwned()) return true; } catch (Throwable ignored) {}
        try { if (recruit.getOwnerUUID() != null) return true; } catch (Throwable ignored) {}
        try {
            if (recruit.getGroupUUID().isPresent()) return true;
        } catch (Throwable ignored) {}
        try { return recruit.getOwner() != null; } catch (Throwable ignored) {}
        return false;
    }

    private static boolean processRecruit(ServerLevel level, AbstractRecruitEntity recruit) {
        // Non-soldier filtering — see VillageNPCGroupManager.isNonSoldierRecruit.
        if (VillageNPCGroupManager.isNonSoldierRecruit(recruit)) return false;

        // VR_SanityFixed normally short-circuits this entire function — but
        // a recruit whose owner changed needs to be re-classified even if it
        // was previously tagged. Force a re-run on a long cadence so rare
        // ownership changes don't go stale for more than 128 ticks (~6s).
        boolean periodicVerify = ((level.m_46467_() + recruit.m_19879_()) & 127L) == 0L;
        // Shortcut only for a tagged, unowned, non-settler, non-attacker recruit that still has
        // village goals. Every 128 ticks, offset by entity id, the full path runs anyway; id 5
        // verifies at game time ≡ 123 mod 128, and only if the scan reaches it on that tick.
        if (!periodicVerify
                && recruit.getPersistentData().m_128471_("VR_SanityFixed")
                && !isPlayerOwned(recruit)
                && !recruit.getPersistentData().m_128471_("VR_Settler")
                && !recruit.getPersistentData().m_128471_("VR_Attacker")
                && VillageNPCGroupManager.hasVillageGoals(recruit)) return false;

        // Ownership detection goes first so a hired soldier gets cleared of
        // village goals before any other classification.
        if (isPlayerOwned(recruit)) {
            // A soldier bought from a village merchant credits the held hire
            // tax to its village center once it is owned.
            CompoundTag buyPd = recruit.getPersistentData();
            // Hire tax is credited at most once. The keys are removed right after, whether or not
            // the amount was > 0 and the center non-zero.
            if (buyPd.m_128441_("VR_HireTaxAmount")) {
                int taxAmt = buyPd.m_128451_("VR_HireTaxAmount");
                long taxCenter = buyPd.m_128454_("VR_HireTaxCenter");
                if (taxAmt > 0 && taxCenter != 0L) {
                    VillageMerchantManager.creditTax(level, taxCenter, taxAmt);
                }
                buyPd.m_128473_("VR_HireTaxAmount");
                buyPd.m_128473_("VR_HireTaxCenter");
                buyPd.m_128473_("VR_HireBuyer");
            }
            // Returns true, so every owned recruit scanned takes one of the 32 fix slots.
            VillageNPCGroupManager.removeFromAllGroups(level, recruit.m_20148_());
            clearVillageGoals(recruit);
            recruit.getPersistentData().m_128473_("VillageFactionID");
            // Strip village-internal flags so a future owner change re-runs
            // classification from scratch.
            recruit.getPersistentData().m_128473_("VR_Attacker");
            recruit.getPersistentData().m_128473_("VR_AttackCX");
            recruit.getPersistentData().m_128473_("VR_AttackCY");
            recruit.getPersistentData().m_128473_("VR_AttackCZ");
            recruit.getPersistentData().m_128473_("VR_SanityFixed");
            return true;
        }

        // Settlers stay out of village groups; the settler flag is dropped
        // once the target site (or current position) has been claimed.
        if (recruit.getPersistentData().m_128471_("VR_Settler")) {
            VillageNPCGroupManager.removeFromAllGroups(level, recruit.m_20148_());
            clearVillageGoals(recruit);
            CompoundTag pd = recruit.getPersistentData();
            BlockPos buildTarget = null;
            if (pd.m_128441_("VR_SettlerTX")) {
                buildTarget = new BlockPos(pd.m_128451_("VR_SettlerTX"),
                        pd.m_128451_("VR_SettlerTY"),
                        pd.m_128451_("VR_SettlerTZ"));
            }
            // The claim is checked at the stored build target, else at the recruit's current
            // position.
            BlockPos checkPos = (buildTarget != null) ? buildTarget : recruit.m_20183_();
            // Claim flip is infrequent; gate the claim scan on a slow cadence (~3s).
            boolean checkClaim = ((level.m_46467_() + recruit.m_19879_()) & 63L) == 0L;
            // Runs every 64 ticks per recruit, offset by entity id. In between, the settler still
            // counts as a fix.
            if (!checkClaim) return true;
            String claimHere = VillageClaimIntegration.getFactionIdAt(level, checkPos);
            if (claimHere == null) return true;
            // Site is claimed: drop the settler flag and release the hold position.
            pd.m_128473_("VR_Settler");
            pd.m_128473_("VR_SettlerTX");
            pd.m_128473_("VR_SettlerTY");
            pd.m_128473_("VR_SettlerTZ");
            recruit.setShouldHoldPos(false);
            recruit.clearHoldPos();
        }

        // Reached by non-settlers and by settlers whose site was claimed in this same call.
        var factionID = VillageFactionManager.getFactionOfRecruit(level, recruit);

        if (recruit.getPersistentData().m_128471_("VR_Attacker")) {
            // Re-integrate the attacker once the claim it attacked (stored as
            // VR_AttackCX/CY/CZ) belongs to its faction, or once it is back
            // within 96 blocks of its own center. Reintegration drops the
            // attacker flags and the AttackCenterGoal and adds it to the
            // center's group.
            if (factionID != null) {
                CompoundTag pd = recruit.getPersistentData();
                BlockPos attackCenter = null;
                if (pd.m_128441_("VR_AttackCX")) {
                    attackCenter = new BlockPos(pd.m_128451_("VR_AttackCX"),
                            pd.m_128451_("VR_AttackCY"),
                            pd.m_128451_("VR_AttackCZ"));
                }
                BlockPos reintegrateCenter = null;
                if (attackCenter != null) {
                    // Only re-integrate into attackCenter if the claim
                    // actually flipped to the attacker's faction — i.e. the
                    // attack successfully conquered that claim.
                    String ownerAtTarget = VillageClaimIntegration.getFactionIdAtClaimCenter(level, attackCenter);
                    // equals on factionID handles a null claim owner.
                    if (factionID.equals(ownerAtTarget)) reintegrateCenter = attackCenter;
                }
                if (reintegrateCenter == null) {
                    BlockPos ownedCenter = VillageNPCGroupManager.getCenterForRecruit(level, recruit);
                    // Compares squared distance against 96² = 9216, which avoids a square root.
                    boolean nearOwnedCenter = ownedCenter != null
                            && ownedCenter.m_123331_(recruit.m_20183_()) <= REINTEGRATE_RADIUS * REINTEGRATE_RADIUS;
                    if (nearOwnedCenter) reintegrateCenter = ownedCenter;
                }
                // Flags go first. AttackCenterGoal is matched by simple class name and collected
                // with toList before removal, so the goal set isn't changed while being streamed.
                if (reintegrateCenter != null) {
                    recruit.getPersistentData().m_128473_("VR_Attacker");
                    recruit.getPersistentData().m_128473_("VR_AttackCX");
                    recruit.getPersistentData().m_128473_("VR_AttackCY");
                    recruit.getPersistentData().m_128473_("VR_AttackCZ");
                    // removeGoal stops the goal if it runs, releasing its control flags.
                    recruit.f_21345_.m_148105_().stream().map(WrappedGoal::m_26015_)
                            .filter(g -> g.getClass().getSimpleName().equals("AttackCenterGoal"))
                            .toList().forEach(recruit.f_21345_::m_25363_);
                    VillageNPCGroupManager.addMember(level, factionID, reintegrateCenter, recruit.m_20148_());
                }
            }
            // Attackers always count as a fix, whether reintegrated or not, and never reach
            // assignVillageGoals. A null faction keeps the attacker flagged.
            return true;
        }

        if (factionID != null) {
            // Joins the group of the faction center nearest the recruit. It does nothing if the
            // faction or a center can't be resolved, but still counts as a fix.
            assignVillageGoals(level, recruit, factionID);
            return true;
        }

        // No faction means nothing to do, and it is not counted as a fix.
        return false;
    }

    private static void assignVillageGoals(ServerLevel level, AbstractRecruitEntity recruit, String factionID) {
        VillageFaction faction = VillageFactionManager.getFaction(factionID);
        if (faction == null) return;
        BlockPos center = VillageFactionManager.getNearestCenterOfFaction(level, faction, recruit.m_20183_());
        if (center == null) return;
        VillageNPCGroupManager.addMember(level, factionID, center, recruit.m_20148_());
    }

    private static void clearVillageGoals(AbstractRecruitEntity recruit) {
        // Goals are collected first and removed after, so the goal set isn't changed during
        // iteration.
        List<Goal> toRemove = new ArrayList<>();
        for (WrappedGoal wg : recruit.f_21345_.m_148105_()) {
            var g = wg.m_26015_();
            if (g instanceof FollowLeaderGoal
                    || g instanceof FollowTargetOrLeaderGoal
                    || g instanceof LeaderTargetForwarderGoal
                    || g instanceof PatrolVillageGoal
                    || g instanceof VillageDefendGoal) toRemove.add(g);
        }
        for (var g : toRemove) recruit.f_21345_.m_25363_(g);

        // Same for target-selector goals, so a hired soldier doesn't keep
        // a LeaderTargetForwarderGoal copying its old village leader's targets.
        List<Goal> targetToRemove = new ArrayList<>();
        for (WrappedGoal wg : recruit.f_21346_.m_148105_()) {
            var g = wg.m_26015_();
            if (g instanceof FollowLeaderGoal
                    || g instanceof FollowTargetOrLeaderGoal
                    || g instanceof LeaderTargetForwarderGoal
                    || g instanceof PatrolVillageGoal
                    || g instanceof VillageDefendGoal) targetToRemove.add(g);
        }
        for (var g : targetToRemove) recruit.f_21346_.m_25363_(g);
    }

    /**
     * Direct per-recruit entry that bypasses the queue and the fix cap. Unlike the queued scan, it
     * lets exceptions from processRecruit reach the caller.
     */
    public static void onRecruitTick(ServerLevel level, AbstractRecruitEntity recruit) {
        if (recruit.m_213877_() || recruit.m_21224_()) return;
        processRecruit(level, recruit);
    }
}
