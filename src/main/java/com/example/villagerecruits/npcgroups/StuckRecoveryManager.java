package com.example.villagerecruits.npcgroups;

import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.events.VillageSoldierSupport;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.example.villagerecruits.util.RecruitCombatActivity;
import com.example.villagerecruits.util.VRSpawn;
import com.example.villagerecruits.util.VRTeleport;
import com.talhanation.recruits.entities.AbstractRecruitEntity;

import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Generic stuck-recovery for village soldiers.
 *
 * <p>A soldier that drifts below the surface (caves, mineshafts) or ends up in
 * a lake/ocean it can't escape is teleported back out. Water cases differ by
 * whether the soldier is contributing to a village attack:</p>
 *
 * <ul>
 *   <li><b>Squad worker</b> (not attacking): drowning ticks accumulate toward
 *       {@code STUCK_WATER_TIMEOUT_TICKS}; reaching it triggers a soft
 *       teleport to the formed squad's zone (or faction rally).</li>
 *   <li><b>Attacker</b> ({@code VR_InAttack} or {@code VR_Attacker}): the
 *       soldier isn't sent back to its zone. Instead it's teleported ashore to
 *       the nearest bridge/road within {@code ROAD_SEARCH_RADIUS} (or any dry
 *       block in a fallback ring).</li>
 * </ul>
 */
@Mod.EventBusSubscriber(modid = "village_recruits")
public final class StuckRecoveryManager {
    private StuckRecoveryManager() {}

    /**
     * Each soldier is processed once every 10 of its own ticks. The id-based offset (0 to 7)
     * spreads soldiers across phases, so an offset of 3 runs when the tick count ends in 7.
     */
    private static final int INTERVAL = 10;
    /** Per-cadence ticks the drowning counter shrinks while we're on dry land.
     *  Half of what a cadence in water adds, so brief water touches don't instantly reset but
     *  repeated bobbing across shorelines doesn't accumulate forever. */
    private static final int DRY_DECAY = Math.max(1, INTERVAL / 2);
    /** Spot attempts around the rally point before falling back to the rally itself. */
    private static final int DRY_SPOT_ATTEMPTS = 4;
    /** Block radius scanned by {@link VillagePatrolRoads} for nearest road/bridge. */
    private static final double ROAD_SEARCH_RADIUS = 160.0d;
    /** Re-trigger delay (ticks) after a failed attacker rescue so we don't
     *  hammer the road-finder every cadence while the road is unreachable. */
    private static final int ROAD_RETRY_TICKS = INTERVAL * 10;
    /** Fallback dry-land search ring - used only when no road is nearby. */
    private static final int DRY_LAND_MAX_RADIUS = 24;
    /**
     * With radius 24 and step 3 the fallback scans rings 3, 6, and so on up to 24. That is at most
     * 8 rings of 8 points, or 64 probes.
     */
    private static final int DRY_LAND_RING_STEP = 3;
    /** Max vertical drift allowed between the original water position and the
     *  fallback dry-land candidate. 12 covers normal hills without breaking out
     *  of an underground pocket onto a high ridge overlooking it. */
    private static final int DRY_LAND_MAX_DROP = 12;

    /** UUIDs flagged as currently below the surface. */
    private static final Set<UUID> FALLEN = ConcurrentHashMap.newKeySet();

    /** Per-soldier stuck state. {@code belowTicks} / {@code waterTicks} are
     *  incremented by {@link #INTERVAL} while the condition holds;
     *  {@code movePosSet} latches after the soldier has been below surface for
     *  a while so we don't keep poking recruit.setMovePos. */
    private static final class State {
        int belowTicks;
        int waterTicks;
        boolean movePosSet;
    }

    /**
     * Weak keys let state for a recruit that is no longer referenced be dropped without an
     * explicit remove. clear() only resets entries and never removes them.
     */
    private static final WeakHashMap<AbstractRecruitEntity, State> ST = new WeakHashMap<>();

    /**
     * Null-safe. True only from a below-surface cadence until the next clearCave or clear.
     */
    public static boolean isFallen(UUID id) { return id != null && FALLEN.contains(id); }

    @SubscribeEvent
    public static void onSoldierTick(LivingEvent.LivingTickEvent e) {
        if (!VRConfig.COMMON.STUCK_RECOVERY_ENABLED.get()) return;
        LivingEntity living = e.getEntity();
        if (living.m_9236_().m_5776_()) return;
        if (!(living instanceof AbstractRecruitEntity recruit)) return;
        if (!VillageSoldierSupport.isVillageSoldier(recruit)) return;

        // Stagger across mobs to avoid every soldier scanning on the same tick.
        if ((recruit.f_19797_ + (recruit.m_19879_() & 7)) % INTERVAL != 0) return;

        if (!(recruit.m_9236_() instanceof ServerLevel level)) return;

        CompoundTag pd = recruit.getPersistentData();
        // Either flag marks an attacker. The flag picks the road rescue over the zone teleport and
        // exempts the soldier from the underground check.
        boolean attacker = pd.m_128471_("VR_Attacker") || pd.m_128471_("VR_InAttack");

        // Riding, being ridden or in lava: forget prior counters.
        if (recruit.m_20159_() || recruit.m_20160_() || recruit.m_20077_()) {
            // Resets both counters and the move-pos latch, so a soldier that stops riding starts
            // again from zero.
            clear(recruit);
            return;
        }

        State st = ST.computeIfAbsent(recruit, k -> new State());

        // Water branch. Cave state is dropped on every cadence here, so a soldier is never counted
        // as below surface while in water.
        if (recruit.m_20069_()) {
            clearCave(recruit, st);
            int timeout = VRConfig.COMMON.STUCK_WATER_TIMEOUT_TICKS.get();
            // A non-positive timeout disables water recovery and holds the counter at zero.
            if (timeout <= 0) { st.waterTicks = 0; return; }
            int graceTicks = VRConfig.COMMON.STUCK_WATER_COMBAT_GRACE_TICKS.get();
            // Recent combat resets the counter rather than pausing it, so a full timeout of calm
            // water must pass after the last fight.
            if (graceTicks > 0
                    && RecruitCombatActivity.recentCombat(recruit, level.m_46467_(), graceTicks)) {
                st.waterTicks = 0;
                return;
            }
            // With a timeout of 200, rescue comes after 20 cadences, which is 200 of the soldier's
            // own ticks in water.
            st.waterTicks += INTERVAL;
            // After a failed attacker rescue the counter is set to timeout - 100, so the next try
            // comes 10 cadences later. With a timeout under 100 it drops to 0 and a full timeout
            // must pass again.
            if (st.waterTicks >= timeout) {
                if (!attacker) {
                    // Squad worker drowning - soft reset to its zone.
                    teleportOut(level, recruit);
                    clear(recruit);
                } else if (teleportToRoad(level, recruit)) {
                    // Attacker stranded in water - put it on the nearest road /
                    // bridge so the AttackCenterGoal can resume.
                    clear(recruit);
                } else {
                    // No road/bridge nearby. Keep the counter high so we retry
                    // every ROAD_RETRY_TICKS instead of resetting.
                    st.waterTicks = Math.max(0, timeout - ROAD_RETRY_TICKS);
                }
            }
            return;
        }
        // Decays by 5 per dry cadence against 10 per wet one, so 4 wet cadences (40) need 8 dry
        // ones to clear.
        st.waterTicks = Math.max(0, st.waterTicks - DRY_DECAY);

        // Soldiers on attack runs are exempt from the underground check -
        // they're chasing the town and being offset would just delay them.
        if (attacker) {
            clearCave(recruit, st);
            return;
        }

        // Living soldiers currently in active combat are exempt from the
        // underground fallback so they aren't pulled off the fight.
        boolean fighting = recruit.m_5448_() != null && recruit.m_5448_().m_6084_();
        // With grace disabled (<= 0), any living target exempts the soldier. Otherwise the soldier
        // also needs recent combat, so a stale target doesn't block recovery.
        if (fighting) {
            int graceTicks = VRConfig.COMMON.STUCK_WATER_COMBAT_GRACE_TICKS.get();
            if (graceTicks <= 0
                    || RecruitCombatActivity.recentCombat(recruit, level.m_46467_(), graceTicks)) {
                clearCave(recruit, st);
                return;
            }
        }

        int bx = (int) Math.floor(recruit.m_20185_());
        int bz = (int) Math.floor(recruit.m_20189_());
        int surface = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, bx, bz);
        int feetY = (int) Math.floor(recruit.m_20186_());
        // For example, a column surface of 70 with feet at 58 gives depth 12, which counts as
        // below the surface with a threshold of 8.
        int depth = surface - feetY;
        int threshold = VRConfig.COMMON.STUCK_BELOW_SURFACE.get();

        // A depth equal to the threshold still counts as at the surface.
        if (depth <= threshold) {
            clearCave(recruit, st);
            return;
        }
        st.belowTicks += INTERVAL;
        FALLEN.add(recruit.m_20148_());

        // Safety-net only. Squad-worker soldiers that can't climb out within
        // the timeout get soft-reset to their zone.
        int timeout = VRConfig.COMMON.STUCK_TIMEOUT_TICKS.get();
        // Halfway through, the soldier is steered toward the column's surface, with a floor of 20
        // ticks. A timeout of 600 gives 300. If the timeout is at or below climbGrace the teleport
        // fires first, and a timeout of 0 teleports on the first below-surface cadence.
        int climbGrace = Math.max(20, timeout / 2);
        if (st.belowTicks >= timeout) {
            teleportOut(level, recruit);
            clear(recruit);
        } else if (st.belowTicks >= climbGrace && !st.movePosSet) {
            // The latch makes the move target get set once per below-surface episode. If a call
            // throws, the latch stays false and the next cadence tries again.
            try {
                recruit.setMovePos(new BlockPos(bx, surface, bz));
                recruit.setShouldMovePos(true);
                st.movePosSet = true;
            } catch (Throwable ignored) {}
        }
    }

    /** Safety valve when a squad worker has been below the surface or in water too long. */
    private static void teleportOut(ServerLevel level, AbstractRecruitEntity recruit) {
        // The rally point is the formed squad's zone, else the faction center nearest the soldier.
        // With neither, nothing moves, but the caller still clears the counters, so another full
        // timeout passes before the next try.
        BlockPos rally = VillageSquadManager.squadZoneOf(recruit.m_20148_());
        if (rally == null) {
            String facId = recruit.getPersistentData().m_128461_("VillageFactionID");
            VillageFaction faction = (facId == null || facId.isEmpty())
                    ? null
                    : VillageFactionManager.getFaction(facId);
            if (faction != null) rally = VillageFactionManager.getNearestCenterOfFaction(level, faction, recruit.m_20183_());
        }
        if (rally == null) return;
        // Tries up to 4 random angles at distance 3 around the rally point. The first candidate
        // passing the check below wins, then the first non-null one, then the rally point itself.
        BlockPos best = null;
        for (int i = 0; i < DRY_SPOT_ATTEMPTS; i++) {
            double angle = (recruit.m_217043_().m_188500_()) * Math.PI * 2.0d;
            BlockPos cand = VRSpawn.deploySpotAround(level, rally, 3.0d, angle);
            if (cand == null) continue;
            if (best == null) best = cand;
            if (level.m_6425_(cand).m_76178_()) {
                best = cand;
                break;
            }
        }
        if (best == null) best = rally;
        // Adding +0.5 centers the soldier on the block.
        VRTeleport.hardTeleport(level, recruit,
                best.m_123341_() + 0.5d, best.m_123342_(), best.m_123343_() + 0.5d);
        recruit.m_21573_().m_26573_();
    }

    /** Attacker-specific: snap ashore to the nearest road/bridge so the
     *  attack goal can resume. Returns {@code true} on success. */
    private static boolean teleportToRoad(ServerLevel level, AbstractRecruitEntity recruit) {
        BlockPos road = VillagePatrolRoads.nearestRoadOrBridge(level, recruit.m_20183_(), ROAD_SEARCH_RADIUS);
        if (road == null) {
            // Fall back to a small dry-land ring around the recruit.
            road = nearestDryLand(level, recruit.m_20183_());
        }
        // Returning false lets the caller schedule a retry instead of clearing state.
        if (road == null) return false;
        VRTeleport.hardTeleport(level, recruit,
                road.m_123341_() + 0.5d, road.m_123342_(), road.m_123343_() + 0.5d);
        recruit.m_21573_().m_26573_();
        return true;
    }

    /** Scan rings outward from {@code from} until we hit a surface cell in a
     *  loaded chunk within {@link #DRY_LAND_MAX_DROP} of the caller's Y. Cheap
     *  surface scan so it doesn't need the road graph to exist. */
    private static BlockPos nearestDryLand(ServerLevel level, BlockPos from) {
        for (int r = DRY_LAND_RING_STEP; r <= DRY_LAND_MAX_RADIUS; r += DRY_LAND_RING_STEP) {
            // Eight points 45 degrees apart. On ring 3 the diagonals round to offsets of 2, since
            // 3 × 0.707 ≈ 2.12.
            for (int i = 0; i < 8; i++) {
                double angle = (Math.PI / 4.0d) * i;
                int dx = (int) Math.round(Math.cos(angle) * r);
                int dz = (int) Math.round(Math.sin(angle) * r);
                int cx = from.m_123341_() + dx;
                int cz = from.m_123343_() + dz;
                // Only candidates in loaded chunks are considered. Block coordinates map to chunk
                // coordinates by >> 4.
                if (!level.m_7232_(cx >> 4, cz >> 4)) continue;
                int top = VillagePatrolRoads.surfaceY(level, cx, cz);
                // Integer.MIN_VALUE means the column has no usable surface.
                if (top == Integer.MIN_VALUE) continue;
                // Rejects candidates more than 12 blocks above or below the start. The first
                // acceptable point wins, nearest ring first, starting from +x.
                if (Math.abs(top - from.m_123342_()) > DRY_LAND_MAX_DROP) continue;
                return new BlockPos(cx, top, cz);
            }
        }
        return null;
    }

    /**
     * Only undoes shouldMovePos when this manager set it, so a move order from elsewhere isn't
     * cancelled.
     */
    private static void clearCave(AbstractRecruitEntity recruit, State st) {
        if (st.movePosSet) {
            try { recruit.setShouldMovePos(false); } catch (Throwable ignored) {}
        }
        st.belowTicks = 0;
        st.movePosSet = false;
        FALLEN.remove(recruit.m_20148_());
    }

    /**
     * Full reset of cave state, water counter and fallen flag. The FALLEN removal runs even when
     * no state entry exists.
     */
    private static void clear(AbstractRecruitEntity recruit) {
        State st = ST.get(recruit);
        if (st != null) {
            clearCave(recruit, st);
            st.waterTicks = 0;
        }
        FALLEN.remove(recruit.m_20148_());
    }
}
