package com.example.villagerecruits.events;

import com.example.villagerecruits.claim.VillageClaimIntegration;
import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.data.VillageFactionSaveData;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.example.villagerecruits.structures.cityplan.CityPlan;
import com.example.villagerecruits.structures.cityplan.CityPlanManager;
import com.example.villagerecruits.structures.cityplan.Plot;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.entity.living.MobSpawnEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Keeps monsters from spawning inside village areas in the overworld, through the Forge
 * {@link MobSpawnEvent.PositionCheck} and {@link MobSpawnEvent.FinalizeSpawn} hooks.
 *
 * "Inside" is a horizontal point-in-radius test against per-column safe zones gathered from claim
 * centres, every faction centre (capitals get a radius that grows with built buildings) and built
 * city-plan buildings. Where zones share a column, the largest radius wins. Zones are cached for
 * {@link #CACHE_TTL_TICKS} ticks.
 */
@Mod.EventBusSubscriber(modid = "village_recruits")
public final class MobSpawnProtection {

    private MobSpawnProtection() { }

    private static final long CACHE_TTL_TICKS = 100L;

    /** A protected horizontal zone: points within sqrt(radiusSq) of (x,z). */
    private static final class Zone {
        final int x, z;
        final long radiusSq;
        Zone(int x, int z, long radiusSq) { this.x = x; this.z = z; this.radiusSq = radiusSq; }
    }

    private static long cacheStamp = Long.MIN_VALUE;
    private static List<Zone> cachedZones = new ArrayList<>();
    /** Ticks to wait after scheduling before the startup zone rebuild. */
    private static final long STARTUP_REBUILD_DELAY = 100L;
    private static long startupRebuildAt = Long.MIN_VALUE;
    private static long lastPeriodicRebuild = Long.MIN_VALUE;

    /** Schedules a one-shot zone rebuild {@link #STARTUP_REBUILD_DELAY} ticks from now. */
    public static void scheduleStartupRebuild(ServerLevel level) {
        if (level == null) return;
        cacheStamp = lastPeriodicRebuild = Long.MIN_VALUE;
        startupRebuildAt = level.m_46467_() + STARTUP_REBUILD_DELAY;
    }

    /** Drives the scheduled startup rebuild and the periodic rebuild. */
    public static void tick(ServerLevel level) {
        if (!VRConfig.COMMON.MOB_SPAWN_BLOCK_ENABLED.get()) return;
        long now = level.m_46467_();

        if (startupRebuildAt != Long.MIN_VALUE && now >= startupRebuildAt) {
            startupRebuildAt = Long.MIN_VALUE;
            rebuildZonesNow(level);
        }

        int interval = VRConfig.COMMON.MOB_SPAWN_BLOCK_REFRESH_INTERVAL.get();
        if (interval > 0 && (lastPeriodicRebuild == Long.MIN_VALUE
                || now - lastPeriodicRebuild >= interval)) {
            lastPeriodicRebuild = now;
            rebuildZonesNow(level);
        }
    }

    /** Denies the spawn position of an overworld monster inside a safe zone. */
    @SubscribeEvent
    public static void onPositionCheck(MobSpawnEvent.PositionCheck event) {
        if (!VRConfig.COMMON.MOB_SPAWN_BLOCK_ENABLED.get()) return;
        // Monsters only.
        if (event.getEntity().m_6095_().m_20674_() != MobCategory.MONSTER) return;
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        if (level.m_46472_() != Level.f_46428_) return;

        if (isInSafeZone(level, event.getX(), event.getZ())) {
            event.setResult(Event.Result.DENY);
        }
    }

    /** Cancels the spawn of an overworld monster inside a safe zone that is not yet in the world. */
    @SubscribeEvent
    public static void onFinalizeSpawn(MobSpawnEvent.FinalizeSpawn event) {
        if (!VRConfig.COMMON.MOB_SPAWN_BLOCK_ENABLED.get()) return;
        if (event.getEntity().m_6095_().m_20674_() != MobCategory.MONSTER) return;
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        if (level.m_46472_() != Level.f_46428_) return;
        if (event.getEntity().isAddedToWorld()) return; // already in the world: left alone

        if (isInSafeZone(level, event.getX(), event.getZ())) {
            event.setSpawnCancelled(true);
        }
    }

    /**
     * True if (x,z) is within any protected zone's radius.
     */
    public static boolean isInSafeZone(ServerLevel level, double x, double z) {
        for (Zone zone : zones(level)) {
            double dx = zone.x - x;
            double dz = zone.z - z;
            if (dx * dx + dz * dz <= zone.radiusSq) return true;
        }
        return false;
    }

    /** Shared zone cache: re-gathered at most once per TTL. */
    private static List<Zone> zones(ServerLevel level) {
        long now = level.m_46467_();
        if (now - cacheStamp <= CACHE_TTL_TICKS && cacheStamp != Long.MIN_VALUE) return cachedZones;
        List<Zone> built = buildZones(level);
        cachedZones = built;
        cacheStamp = now;
        return built;
    }

    /** Forces an immediate rebuild and resets the TTL clock. */
    public static List<Zone> rebuildZonesNow(ServerLevel level) {
        List<Zone> built = buildZones(level);
        cachedZones = built;
        cacheStamp = level.m_46467_();
        return built;
    }

    /** Size of the current zone cache. */
    public static int cachedZoneCount() {
        return cachedZones.size();
    }

    private static List<Zone> buildZones(ServerLevel level) {
        // Make sure the faction and city-plan data are loaded before reading them.
        try { VillageFactionSaveData.get(level); } catch (Throwable ignored) { }
        try { CityPlanManager.ensureLoaded(level); } catch (Throwable ignored) { }

        int base = VRConfig.COMMON.MOB_SPAWN_BLOCK_RADIUS.get();
        Map<Long, Integer> radiusByColumn = new HashMap<>();

        // Claim centres get the base radius.
        try {
            for (BlockPos c : VillageClaimIntegration.getAllCentersWithFactions(level).keySet()) {
                if (c == null) continue;
                merge(radiusByColumn, c.m_123341_(), c.m_123343_(), base);
            }
        } catch (Throwable ignored) { }

        // Every faction centre: the capital gets the grown radius, the others the base radius.
        synchronized (VillageFactionManager.FACTION_LOCK) {
            for (VillageFaction f : VillageFactionManager.getAllFactions()) {
                try {
                    int cap = capitalRadius(f);
                    for (BlockPos c : VillageFactionManager.getAllCentersOfFaction(f)) {
                        if (c == null) continue;
                        boolean capital = f.center != null
                                && c.m_123341_() == f.center.m_123341_() && c.m_123343_() == f.center.m_123343_();
                        merge(radiusByColumn, c.m_123341_(), c.m_123343_(), capital ? cap : base);
                    }
                } catch (Throwable ignored) { }
            }
        }

        // Every built city-plan building.
        int bldgRadius = VRConfig.COMMON.MOB_SPAWN_BLOCK_BUILDING_RADIUS.get();
        if (bldgRadius > 0) {
            try {
                for (CityPlan plan : new ArrayList<>(CityPlanManager.getAll().values())) {
                    if (plan == null) continue;
                    for (Plot p : plan.plots) {
                        if (p != null && p.built && p.anchor != null) {
                            merge(radiusByColumn, p.anchor.m_123341_(), p.anchor.m_123343_(), bldgRadius);
                        }
                    }
                }
            } catch (Throwable ignored) { }
        }

        List<Zone> out = new ArrayList<>(radiusByColumn.size());
        for (Map.Entry<Long, Integer> e : radiusByColumn.entrySet()) {
            long key = e.getKey();
            int cx = (int) (key >> 32);
            int cz = (int) key;
            int r = e.getValue();
            if (r <= 0) continue;
            out.add(new Zone(cx, cz, (long) r * r));
        }
        return out;
    }

    private static long columnKey(int x, int z) {
        return ((long) x << 32) | (z & 0xFFFFFFFFL);
    }

    /** Capital radius: base radius plus a per-building bonus for each built plot, capped at the max radius. */
    public static int capitalRadius(VillageFaction faction) {
        int base = VRConfig.COMMON.MOB_SPAWN_BLOCK_RADIUS.get();
        int per  = VRConfig.COMMON.MOB_SPAWN_BLOCK_PER_BUILDING.get();
        int cap  = Math.max(base, VRConfig.COMMON.MOB_SPAWN_BLOCK_MAX_RADIUS.get());
        // Count the built buildings of the city plan at the faction's centre.
        CityPlan plan = CityPlanManager.getByCenter(faction.center);
        if (plan == null || faction.center == null) return base;
        int buildings = 0;
        for (Plot p : plan.plots) {
            if (p != null && p.built) buildings++;
        }
        return Math.min(base + per * buildings, cap);
    }

    /** Radius for a faction centre: the capital radius when {@code pos} is in the same chunk
     *  column as the faction's centre, otherwise the base radius. */
    public static int radiusFor(VillageFaction faction, BlockPos pos) {
        int base = VRConfig.COMMON.MOB_SPAWN_BLOCK_RADIUS.get();
        if (pos == null || faction == null) return base;
        boolean isCapital = faction.center != null
                && (faction.center.m_123341_() >> 4) == (pos.m_123341_() >> 4)
                && (faction.center.m_123343_() >> 4) == (pos.m_123343_() >> 4);
        return isCapital ? capitalRadius(faction) : base;
    }

    private static void merge(Map<Long, Integer> map, int x, int z, int radius) {
        long key = columnKey(x, z);
        Integer prev = map.get(key);
        if (prev == null || prev < radius) map.put(key, radius);
    }
}
