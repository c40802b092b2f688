package com.example.villagerecruits.economy;

import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.structures.production.VillageProductionManager;
import com.example.villagerecruits.structures.production.VillageProductionManager.Site;
import com.talhanation.workers.entities.AbstractWorkerEntity;
import com.talhanation.workers.entities.workarea.AbstractWorkAreaEntity;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Production boosts: while a village's boost runs, its working production workers do an extra work step every second. */
@Mod.EventBusSubscriber
public final class VillageBoostManager {

    private VillageBoostManager() {
    }

    /**
     * An extra work step every 20 ticks, i.e. once per second.
     */
    private static final int STEP_TICKS = 20;
    /** Boost end (game time) by centre key. */
    private static final Map<Long, Long> UNTIL = new HashMap<>();

    /** Boosts the village at {@code center} for {@code ticks} (armed by the boost command). */
    public static void boost(ServerLevel level, BlockPos center, int ticks) {
        // Boosting again overwrites the end time. A null centre or ticks of 0 or less change
        // nothing.
        if (center != null && ticks > 0) UNTIL.put(VillageFaction.centerKey(center), level.m_46467_() + ticks);
    }

    /** True while the village at {@code center} is boosted. */
    public static boolean isBoosted(ServerLevel level, BlockPos center) {
        // An unknown centre reads 0, so it counts as boosted only if the clock is below 0.
        return UNTIL.getOrDefault(VillageFaction.centerKey(center), 0L) > level.m_46467_();
    }

    /** Boosts belong to the world they were armed in. */
    @SubscribeEvent
    public static void onWorldUnload(LevelEvent.Unload event) {
        // A single map serves all levels, so unloading any server level clears every boost.
        if (event.getLevel() instanceof ServerLevel) UNTIL.clear();
    }

    public static void tick(ServerLevel level) {
        if (UNTIL.isEmpty()) return;
        long now = level.m_46467_();
        // Expired boosts are dropped on every call, not only on step ticks.
        UNTIL.values().removeIf(end -> end <= now);
        if (now % STEP_TICKS != 0) return;
        for (Site s : VillageProductionManager.SITES.values()) {
            // Only complete, loaded sites of boosted centres that are not resting at cap get the
            // extra step.
            if (s.center == null || s.restingAtCap || s.workerId == null || s.areaId == null
                    || !UNTIL.containsKey(VillageFaction.centerKey(s.center))
                    || !VillageProductionManager.isSiteLoaded(level, s)) continue;
            // There is no extra step unless both entities are found with the right types,
            // getShouldRest is false, and the worker passes the bounds check against the area.
            if (level.m_8791_(s.workerId) instanceof AbstractWorkerEntity w && w.m_6084_() && !w.getShouldRest()
                    && level.m_8791_(s.areaId) instanceof AbstractWorkAreaEntity a
                    && a.getArea().m_82400_(2).m_82390_(w.m_20182_())) {
                w.work(a);
            }
        }
    }
}
