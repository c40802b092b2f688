package com.example.villagerecruits.diplomacy;

import com.example.villagerecruits.announce.VillageAnnouncer;
import com.example.villagerecruits.claim.VillageClaimIntegration;
import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.entities.ai.FactionTargeting;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.npcgroups.AttackGroupManager;
import com.example.villagerecruits.npcgroups.VillageNPCGroupManager;
import com.example.villagerecruits.npcgroups.VillageNPCGroupManager.NPCGroup;
import com.talhanation.recruits.entities.AbstractRecruitEntity;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

/**
 * Faction assaults: spare soldiers march on an enemy centre locked for the attacker until it falls, they
 * are gone or time runs out (survivors go home); an attack locks the pair's peace for one battle window.
 */
public final class AssaultManager {

    /** Ticks an assault runs before the attackers break off. */
    private static final long MAX_TICKS = 12000;
    /** Ticks after an attack during which the pair cannot leave the war. */
    private static final long PEACE_LOCK_TICKS = 6000;
    /** Radius around the attacker's centre in which its garrison is looked up. */
    private static final double GROUP_RADIUS = 120;

    /** One running assault; DefenseManager answers it. */
    static final class Assault {
        final String attackerId, defenderId;
        final BlockPos home, target;
        final long start;
        final Set<UUID> attackers = new LinkedHashSet<>();
        /** Players who joined it (join_assault, join_defense). */
        final Set<UUID> joined = new LinkedHashSet<>();
        /** The defenders were recalled and reinforced. */
        boolean answered;

        Assault(String attackerId, String defenderId, BlockPos home, BlockPos target, long start) {
            this.attackerId = attackerId;
            this.defenderId = defenderId;
            this.home = home;
            this.target = target;
            this.start = start;
        }
    }

    static final List<Assault> ACTIVE = new ArrayList<>();
    /** "a|b" pair -> game time of the last attack between them. */
    private static final Map<String, Long> LAST_ATTACK = new HashMap<>();

    private AssaultManager() {}

    /** Sends every soldier the attacking village can spare. */
    public static boolean launch(ServerLevel level, VillageFaction attacker, BlockPos attackerCenter,
                                 VillageFaction defender, BlockPos defenderCenter, boolean reinforce) {
        return launch(level, attacker, attackerCenter, defender, defenderCenter, reinforce, Integer.MAX_VALUE);
    }

    /**
     * Sends up to commandedAmount soldiers from the village at attackerCenter, keeping its minimum
     * garrison and leader at home; with reinforce the faction's other villages make up the shortfall.
     */
    public static boolean launch(ServerLevel level, VillageFaction attacker, BlockPos attackerCenter,
                                 VillageFaction defender, BlockPos defenderCenter, boolean reinforce,
                                 int commandedAmount) {
        if (attacker == null || defender == null || attackerCenter == null || defenderCenter == null
                || attacker.id.equals(defender.id)) return false;
        long now = level.m_46467_();
        if (AttackLockManager.isContestedByOther(level, defenderCenter, attacker.id, now)) return false;

        int minGarrison = VRConfig.COMMON.ATTACK_MIN_GARRISON.get();
        List<UUID> picked = new ArrayList<>();
        NPCGroup home = VillageNPCGroupManager.findVillageGroupNear(level, attacker.id, attackerCenter, GROUP_RADIUS);
        if (home != null) pickSpare(level, home, minGarrison, commandedAmount, picked);
        if (reinforce && picked.size() < commandedAmount) {
            List<NPCGroup> others = new ArrayList<>();
            for (NPCGroup g : VillageNPCGroupManager.getAllGroups(level).values()) {
                if (g != home && !g.isAttackGroup && g.patrolCenter != null
                        && attacker.id.equals(VillageNPCGroupManager.factionOf(g))) others.add(g);
            }
            others.sort(Comparator.comparingDouble(g -> g.patrolCenter.m_123331_(defenderCenter)));
            for (NPCGroup g : others) pickSpare(level, g, minGarrison, commandedAmount, picked);
        }
        if (picked.isEmpty()) return false;

        // Takes them out of their garrisons and marches them on the centre.
        AttackGroupManager.deployAsAttackers(level, attacker.id, picked, defenderCenter);
        AttackLockManager.lockIfFree(defenderCenter, attacker.id, now);
        recordAttack(attacker.id, defender.id, now);
        Assault a = null;
        for (Assault x : ACTIVE) {
            if (x.attackerId.equals(attacker.id) && VillageFaction.centerKey(x.target) == VillageFaction.centerKey(defenderCenter)) a = x;
        }
        if (a == null) ACTIVE.add(a = new Assault(attacker.id, defender.id, attackerCenter, defenderCenter, now));
        a.attackers.addAll(picked);
        VillageAnnouncer.announceAttack(level, attacker.id, defender.id, defenderCenter);
        return true;
    }

    /** Loaded, unowned soldiers of the group beyond its minimum garrison and leader. */
    private static void pickSpare(ServerLevel level, NPCGroup g, int minGarrison, int want, List<UUID> out) {
        int spare = VillageNPCGroupManager.pruneAndCountMembers(level, g) - minGarrison - 1;
        for (UUID id : g.members) {
            if (spare <= 0 || out.size() >= want) return;
            if (id.equals(g.leader) || !(level.m_8791_(id) instanceof AbstractRecruitEntity r)
                    || r.getIsOwned() || VillageNPCGroupManager.isNonSoldierRecruit(r)
                    || r.getPersistentData().m_128471_("VR_Attacker")) continue;
            out.add(id);
            spare--;
        }
    }

    /** Every 20 ticks: ends won, lost and overlong assaults and keeps the target locked meanwhile. */
    public static void tick(ServerLevel level) {
        long now = level.m_46467_();
        for (Iterator<Assault> it = ACTIVE.iterator(); it.hasNext(); ) {
            Assault a = it.next();
            // Dead or reintegrated attackers leave the assault; unloaded ones still count.
            a.attackers.removeIf(id -> {
                Entity e = level.m_8791_(id);
                return e != null && (!e.m_6084_() || !e.getPersistentData().m_128471_("VR_Attacker"));
            });
            String owner = VillageClaimIntegration.getFactionIdAtClaimCenter(level, a.target);
            boolean over = a.attackers.isEmpty() || a.attackerId.equals(owner);
            boolean breakOff = !over && (now - a.start > MAX_TICKS
                    || (owner != null && !owner.equals(a.defenderId))
                    || !FactionTargeting.atWar(a.attackerId, a.defenderId));
            if (!over && !breakOff) {
                AttackLockManager.lockIfFree(a.target, a.attackerId, now);
                continue;
            }
            if (breakOff) sendHome(level, a);
            it.remove();
            if (!AttackLockManager.isContestedByOther(level, a.target, a.attackerId, now)) AttackLockManager.clear(a.target);
        }
    }

    /** The loaded survivors drop the attack and rejoin their home garrison. */
    private static void sendHome(ServerLevel level, Assault a) {
        for (UUID id : a.attackers) {
            if (!(level.m_8791_(id) instanceof AbstractRecruitEntity r)) continue;
            AttackGroupManager.standDown(r);
            r.m_6710_(null);
            VillageNPCGroupManager.addMember(level, a.attackerId, a.home, id);
            r.m_21573_().m_26519_(a.home.m_123341_() + 0.5, a.home.m_123342_(), a.home.m_123343_() + 0.5, 1.0);
        }
    }

    /**
     * Joins the player to the nearest running assault his faction attacks with (or, with defend, defends
     * against) that he has not joined yet; his soldiers within 64 blocks march on its target.
     * Returns that target, or null when there is none.
     */
    public static BlockPos join(ServerPlayer player, String factionId, boolean defend) {
        UUID id = player.m_20148_();
        BlockPos at = player.m_20183_();
        Assault best = null;
        for (Assault a : ACTIVE) {
            if (factionId.equals(defend ? a.defenderId : a.attackerId) && !a.joined.contains(id)
                    && (best == null || a.target.m_123331_(at) < best.target.m_123331_(at))) best = a;
        }
        if (best == null) return null;
        best.joined.add(id);
        for (AbstractRecruitEntity r : player.m_284548_().m_6443_(AbstractRecruitEntity.class,
                player.m_20191_().m_82400_(64), r -> r.m_6084_() && id.equals(r.getOwnerUUID()))) {
            r.setMovePos(best.target);
            r.setShouldMovePos(true);
        }
        return best.target;
    }

    /** True while the pair fights an assault or within a battle window of their last attack. */
    public static boolean isPeaceLocked(ServerLevel level, String factionA, String factionB, long now) {
        if (factionA == null || factionB == null) return false;
        for (Assault a : ACTIVE) {
            if ((a.attackerId.equals(factionA) && a.defenderId.equals(factionB))
                    || (a.attackerId.equals(factionB) && a.defenderId.equals(factionA))) return true;
        }
        Long t = LAST_ATTACK.get(pairKey(factionA, factionB));
        return t != null && now - t < PEACE_LOCK_TICKS;
    }

    public static void recordAttack(String attackerId, String defenderId, long now) {
        if (attackerId != null && defenderId != null) LAST_ATTACK.put(pairKey(attackerId, defenderId), now);
    }

    private static String pairKey(String a, String b) {
        return a.compareTo(b) <= 0 ? a + "|" + b : b + "|" + a;
    }

    public static void reset() {
        ACTIVE.clear();
        LAST_ATTACK.clear();
    }
}
