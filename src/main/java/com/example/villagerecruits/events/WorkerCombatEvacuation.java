package com.example.villagerecruits.events;

import com.example.villagerecruits.entities.ai.FactionTargeting;
import com.example.villagerecruits.entities.ai.VillageDefendGoal;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.example.villagerecruits.npcgroups.VillageUnderAttack;
import com.example.villagerecruits.util.VRSpawn;
import com.talhanation.workers.entities.AbstractWorkerEntity;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

/**
 * Village workers run from enemies: one that comes close (or anywhere near while the village is
 * under attack) sends the worker off away from it, and the worker counts as evacuating, so no
 * site pulls it back, until it has been safe for a while.
 */
public final class WorkerCombatEvacuation {

    private WorkerCombatEvacuation() {}

    private static final long PERIOD = 10;
    /** Enemy distance that makes a worker flee; the larger one while its village is under attack. */
    private static final double DANGER = 12, DANGER_UNDER_ATTACK = 32;
    /** Blocks a worker runs from the enemy, and ticks it stays away after the last sighting. */
    private static final double FLEE = 24;
    private static final long SAFE_TICKS = 200;

    /** evacuating worker -> game time it may go back to work */
    private static final Map<UUID, Long> EVACUATING = new HashMap<>();

    public static boolean isEvacuating(UUID workerId) {
        return workerId != null && EVACUATING.containsKey(workerId);
    }

    public static void tick(ServerLevel level) {
        long now = level.m_46467_();
        if (now % PERIOD != 0) return;
        EVACUATING.values().removeIf(until -> until <= now);
        for (Entity e : level.m_142646_().m_142273_()) {
            if (!(e instanceof AbstractWorkerEntity w) || !w.m_6084_()
                    || !VillageFactionManager.FAKE_OWNER.equals(w.getOwnerUUID())) continue;
            String factionId = FactionTargeting.factionOf(w);
            VillageFaction faction = factionId == null ? null : VillageFactionManager.getFaction(factionId);
            if (faction == null) continue;
            BlockPos center = VillageFactionManager.getNearestCenterOfFaction(level, faction, w.m_20183_());
            boolean attacked = center != null && VillageUnderAttack.isUnderAttack(level, factionId, center);
            LivingEntity enemy = VillageDefendGoal.nearestEnemy(w, w.m_20183_(), attacked ? DANGER_UNDER_ATTACK : DANGER);
            if (enemy == null) continue;
            EVACUATING.put(w.m_20148_(), now + SAFE_TICKS);
            double angle = Math.atan2(w.m_20189_() - enemy.m_20189_(), w.m_20185_() - enemy.m_20185_());
            BlockPos spot = VRSpawn.deploySpotAround(level, w.m_20183_(), FLEE, angle);
            w.m_21573_().m_26519_(spot.m_123341_() + 0.5, spot.m_123342_(), spot.m_123343_() + 0.5, 1.3);
        }
    }

    public static void reset() {
        EVACUATING.clear();
    }
}
