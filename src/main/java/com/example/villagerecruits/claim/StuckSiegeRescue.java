package com.example.villagerecruits.claim;

import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.npcgroups.AttackGroupManager;
import com.example.villagerecruits.npcgroups.VillageNPCGroupManager;
import com.example.villagerecruits.util.VRSpawn;
import com.example.villagerecruits.util.VRTeleport;
import com.talhanation.recruits.entities.AbstractRecruitEntity;
import com.talhanation.recruits.world.RecruitsClaim;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Frees sieges that stopped moving: an attacker that has not come closer to its target for a minute
 * is put back on the ground a short march from the centre, and a besieged garrison whose members have
 * all been out of the world for a minute loses them, so the siege can end.
 */
@Mod.EventBusSubscriber(modid = "village_recruits")
public final class StuckSiegeRescue {

    /**
     * Checks run when the clock is a multiple of 100, so STUCK_TICKS (1200) spans twelve checks.
     */
    private static final int INTERVAL = 100;
    /** Ticks without progress before a rescue; the rescue spot's distance from the centre. */
    private static final long STUCK_TICKS = 1200;
    /**
     * An attacker within 24 blocks is never moved. An attacker within 48 blocks marks its target's
     * centre as besieged.
     */
    private static final double DROP_RADIUS = 24, SIEGE_RADIUS = 48;

    /** By level: attacker -> {closest horizontal distance to its target so far, game time of the last progress}. */
    private static final Map<ResourceKey<Level>, Map<UUID, double[]>> PROGRESS = new HashMap<>();
    /** By level: besieged centre key -> game time since which no garrison member has been in the world. */
    private static final Map<ResourceKey<Level>, Map<Long, Long>> GHOSTS = new HashMap<>();

    private StuckSiegeRescue() {}

    @SubscribeEvent
    public static void onLevelTick(TickEvent.LevelTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.level instanceof ServerLevel level)
                || level.m_46467_() % INTERVAL != 0) return;
        long now = level.m_46467_();
        Map<UUID, double[]> progress = PROGRESS.computeIfAbsent(level.m_46472_(), k -> new HashMap<>());
        Map<Long, Long> ghosts = GHOSTS.computeIfAbsent(level.m_46472_(), k -> new HashMap<>());
        Set<UUID> seen = new HashSet<>();
        Map<Long, BlockPos> besieged = new HashMap<>();
        for (Entity e : level.m_142646_().m_142273_()) {
            BlockPos t = AttackGroupManager.targetOf(e);
            if (t == null) continue;
            // Anything targetOf answers for is taken to be a recruit; any other entity would make
            // this cast throw.
            AbstractRecruitEntity r = (AbstractRecruitEntity) e;
            double d = Math.sqrt(VillageFastConquest.flatDistSq(r.m_20183_(), t));
            if (d <= SIEGE_RADIUS) besieged.put(VillageFaction.centerKey(t), t);
            seen.add(r.m_20148_());
            double[] p = progress.get(r.m_20148_());
            // Progress restarts the clock: a first sighting, coming more than 2 blocks closer, or
            // having an m_5448_ target. With a best of 40, 37.5 counts and becomes the new best;
            // 39 does not.
            if (p == null || d < p[0] - 2 || r.m_5448_() != null) {
                progress.put(r.m_20148_(), new double[] {p == null ? d : Math.min(d, p[0]), now});
            } else if (now - p[1] >= STUCK_TICKS && d > DROP_RADIUS) {
                double angle = Math.atan2(r.m_20189_() - t.m_123343_(), r.m_20185_() - t.m_123341_());
                BlockPos spot = spotAround(level, t, DROP_RADIUS, angle);
                VRTeleport.hardTeleport(level, r, spot.m_123341_() + 0.5, spot.m_123342_(), spot.m_123343_() + 0.5);
                // Forgotten, so the recruit gets a fresh 1200 ticks from the new spot.
                progress.remove(r.m_20148_());
            }
        }
        // Attackers that lost their target or left the level are dropped. Centres no longer
        // besieged lose their absence timer.
        progress.keySet().retainAll(seen);
        ghosts.keySet().retainAll(besieged.keySet());
        for (Map.Entry<Long, BlockPos> en : besieged.entrySet()) releaseGhosts(level, ghosts, en.getKey(), en.getValue(), now);
    }

    /** Drops the garrison members of a besieged centre that stayed unloaded for STUCK_TICKS. */
    private static void releaseGhosts(ServerLevel level, Map<Long, Long> ghosts, long key, BlockPos center, long now) {
        RecruitsClaim claim = VillageFastConquest.claimCenteredAt(level, center);
        String owner = claim == null ? null : claim.getOwnerFactionStringID();
        VillageNPCGroupManager.NPCGroup g = owner == null ? null
                : VillageNPCGroupManager.findVillageGroupNear(level, owner, center, 64.0);
        // There is nothing to release if there is no claim, no group, or an empty group, or if
        // m_8791_ finds any member. Each of these cases also resets the timer.
        if (g == null || g.members.isEmpty() || g.members.stream().anyMatch(id -> level.m_8791_(id) != null)) {
            ghosts.remove(key);
            return;
        }
        // The first empty check starts the timer. Members are dropped only after 1200 ticks of
        // unbroken absence.
        if (now - ghosts.computeIfAbsent(key, k -> now) < STUCK_TICKS) return;
        // A copy is iterated, so the loop does not rely on g.members staying unchanged during
        // removeMember.
        for (UUID id : new ArrayList<>(g.members)) VillageNPCGroupManager.removeMember(level, owner, g.patrolCenter, id);
        ghosts.remove(key);
    }

    /** Standing spot r blocks from c towards angle; the column is loaded if need be, and never left at c. */
    static BlockPos spotAround(ServerLevel level, BlockPos c, double r, double angle) {
        BlockPos p = VRSpawn.around(c, r, angle);
        // Keeps x and z from VRSpawn.around; the y comes from the column's
        // MOTION_BLOCKING_NO_LEAVES height.
        return p.m_175288_(level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, p.m_123341_(), p.m_123343_()));
    }

    /**
     * Both maps are static and span every level; this clears all of them.
     */
    public static void reset() {
        PROGRESS.clear();
        GHOSTS.clear();
    }
}
