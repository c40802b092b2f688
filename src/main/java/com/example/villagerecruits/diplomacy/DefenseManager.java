/*
 * Runs the defending side of each assault in AssaultManager.ACTIVE. For each assault it gathers
 * living attackers within twice the garrison defence radius of the target, and skips the assault
 * when none are near. The first time attackers are near, it recalls the defender's troops to the
 * centre. If the attackers outnumber the garrison, reinforce then asks another village group for
 * the shortfall. On every pass the garrison's shared target and each idle defender's target are
 * set to the nearest of those attackers.
 */
package com.example.villagerecruits.diplomacy;

import com.example.villagerecruits.claim.VillageFastConquest;
import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.npcgroups.TroopMovementManager;
import com.example.villagerecruits.npcgroups.VillageNPCGroupManager;
import com.example.villagerecruits.npcgroups.VillageNPCGroupManager.NPCGroup;
import com.example.villagerecruits.npcgroups.VillageRecallManager;
import com.talhanation.recruits.entities.AbstractRecruitEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;

/**
 * The defenders' answer to an assault: once the attackers close in on the centre its garrison is
 * recalled, reinforced from the nearest other village when outnumbered, and set on the attackers.
 */
public final class DefenseManager {

    private DefenseManager() {}

    /** Every 20 ticks, for each running assault. */
    public static void tick(ServerLevel level) {
        // Doubled, then compared squared below: a config value of 16 gives 32, so attackers within
        // 1024 squared blocks horizontally count.
        double radius = 2 * VRConfig.COMMON.GARRISON_DEFENSE_RADIUS.get();
        for (AssaultManager.Assault a : AssaultManager.ACTIVE) {
            List<LivingEntity> near = new ArrayList<>();
            for (UUID id : a.attackers) {
                if (level.m_8791_(id) instanceof LivingEntity e && e.m_6084_()
                        && VillageFastConquest.flatDistSq(e.m_20183_(), a.target) <= radius * radius) near.add(e);
            }
            if (near.isEmpty()) continue;
            NPCGroup garrison = VillageNPCGroupManager.findVillageGroupNear(level, a.defenderId, a.target, 64.0);
            // answered makes the recall and reinforcement happen once per assault rather than on
            // every pass.
            if (!a.answered) {
                a.answered = true;
                VillageRecallManager.recallToCenter(level, a.defenderId, a.target);
                int held = garrison == null ? 0 : VillageNPCGroupManager.pruneAndCountMembers(level, garrison);
                // Example: 10 attackers against 6 surviving garrison members requests 4 troops;
                // with no garrison, held is 0 and all 10 are requested.
                if (a.attackers.size() > held) reinforce(level, a, garrison, a.attackers.size() - held);
            }
            // Targeting needs the garrison group; without one only the one-time recall above runs.
            if (garrison == null) continue;
            // A living shared target is kept; only a missing or dead one is replaced by the
            // attacker nearest the centre.
            if (garrison.sharedTarget == null || !garrison.sharedTarget.m_6084_()) {
                garrison.sharedTarget = nearest(near, a.target);
            }
            // Idle defenders take the attacker closest to them.
            for (UUID id : garrison.members) {
                if (!(level.m_8791_(id) instanceof AbstractRecruitEntity d) || !d.m_6084_()) continue;
                LivingEntity t = d.m_5448_();
                // near is non-empty at this point, so nearest returns an attacker rather than
                // null.
                if (t == null || !t.m_6084_()) d.m_6710_(nearest(near, d.m_20183_()));
            }
        }
    }

    /** Troops from the defender's nearest other village within attack range. */
    private static void reinforce(ServerLevel level, AssaultManager.Assault a, NPCGroup garrison, int amount) {
        double range = VRConfig.COMMON.ATTACK_RADIUS.get();
        NPCGroup donor = null;
        // Starting best at range squared means only groups strictly closer than the attack radius
        // can donate.
        double best = range * range;
        for (NPCGroup g : VillageNPCGroupManager.getAllGroups(level).values()) {
            // Skips the garrison itself, attack groups, groups without a patrol centre and groups
            // of other factions.
            if (g == garrison || g.isAttackGroup || g.patrolCenter == null
                    || !a.defenderId.equals(VillageNPCGroupManager.factionOf(g))) continue;
            double d = VillageFastConquest.flatDistSq(g.patrolCenter, a.target);
            if (d < best) {
                best = d;
                donor = g;
            }
        }
        // With no donor in range the shortfall goes unanswered.
        if (donor != null) {
            TroopMovementManager.moveTroops(level, a.defenderId, donor.patrolCenter, a.target, amount,
                    VRConfig.COMMON.ATTACK_MIN_GARRISON.get());
        }
    }

    /**
     * Linear scan by flat squared distance; returns null for an empty list and keeps the earlier
     * entry on ties.
     */
    private static LivingEntity nearest(List<LivingEntity> list, BlockPos from) {
        LivingEntity best = null;
        double bestD = Double.MAX_VALUE;
        for (LivingEntity e : list) {
            double d = VillageFastConquest.flatDistSq(e.m_20183_(), from);
            if (d < bestD) {
                bestD = d;
                best = e;
            }
        }
        return best;
    }
}
