/*
 * Builds an index of protected boxes around built village structures and answers whether a block
 * position falls inside one and which faction owns it. Boxes come from tower footprints, built
 * city-plan plots, their road connections and built road segments, and each box is registered
 * under every chunk it overlaps. Queries check only the boxes listed for the position's chunk. The
 * index is shared static state; it is rebuilt lazily once it is more than 200 ticks old, or after
 * reset clears it.
 */
package com.example.villagerecruits.structures;

import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.structures.cityplan.CityPlan;
import com.example.villagerecruits.structures.cityplan.CityPlanManager;
import com.example.villagerecruits.structures.cityplan.Plot;
import com.example.villagerecruits.structures.cityplan.RoadSegment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

public final class VillageFireProtection {

    private VillageFireProtection() {}

    /**
     * Extents added around road corridors, plots and towers: horizontal margins on each side, plus
     * how far below and above the reference height a box reaches.
     */
    private static final int ROAD_MARGIN = 3;
    private static final int ROAD_DOWN = 8;
    private static final int ROAD_UP = 8;
    private static final int PLOT_MARGIN = 2;
    private static final int PLOT_DOWN = 8;
    private static final int PLOT_UP = 32;
    /**
     * Used as the plot size when both width and depth are zero or negative.
     */
    private static final int PLOT_FALLBACK_SIZE = 12;

    /**
     * Marks a box whose plan has no center; footprintOwnerAt turns it into a null center key.
     */
    private static final long NO_CENTER = Long.MIN_VALUE;
    private static final long CACHE_TTL_TICKS = 200L;

    /**
     * Bounds are inclusive on both ends on all three axes.
     */
    private record Box(int x0, int y0, int z0, int x1, int y1, int z1, String owner, long centerKey) {
        boolean contains(int x, int y, int z) {
            return x >= x0 && x <= x1 && y >= y0 && y <= y1 && z >= z0 && z <= z1;
        }
    }

    public record FootOwner(String factionId, Long centerKey) {}

    /**
     * Maps a packed chunk key to the boxes overlapping that chunk; a box spanning several chunks
     * is listed under each of them.
     */
    private static Map<Long, List<Box>> byChunk = new HashMap<>();
    private static long cacheStamp = Long.MIN_VALUE;


    /**
     * Returns false whenever the config switch is off, without touching or rebuilding the index.
     */
    public static boolean isProtected(Level level, BlockPos pos) {
        if (!VRConfig.COMMON.FIRE_PROTECTION_ENABLED.get()) return false;
        return isInWorksFootprint(level, pos);
    }

    public static boolean isInWorksFootprint(Level level, BlockPos pos) {
        if (pos == null) return false;
        if (level instanceof ServerLevel sl) {
            // Only levels whose dimension equals this one Level constant have protected areas.
            if (sl.m_46472_() != Level.f_46428_) return false;
            List<Box> boxes = index(sl).get(chunkKey(pos.m_123341_() >> 4, pos.m_123343_() >> 4));
            if (boxes == null) return false;
            for (Box b : boxes) {
                if (b.contains(pos.m_123341_(), pos.m_123342_(), pos.m_123343_())) return true;
            }
            return false;
        }
        return false;
    }


    public static FootOwner footprintOwnerAt(Level level, BlockPos pos) {
        if (pos == null) return null;
        if (level instanceof ServerLevel sl) {
            if (sl.m_46472_() != Level.f_46428_) return null;
            List<Box> boxes = index(sl).get(chunkKey(pos.m_123341_() >> 4, pos.m_123343_() >> 4));
            if (boxes == null) return null;
            for (Box b : boxes) {
                // Boxes without an owner are skipped, and the first matching owned box wins when
                // boxes overlap.
                if (b.owner() != null && b.contains(pos.m_123341_(), pos.m_123342_(), pos.m_123343_())) {
                    return new FootOwner(b.owner(), b.centerKey() == NO_CENTER ? null : b.centerKey());
                }
            }
            return null;
        }
        return null;
    }

    /**
     * Forces the next query to rebuild the index from scratch.
     */
    public static void reset() {
        byChunk = new HashMap<>();
        cacheStamp = Long.MIN_VALUE;
    }


    private static Map<Long, List<Box>> index(ServerLevel level) {
        long now = level.m_46467_();
        // The stamp is the level time at the last build; with a stamp of 1000, a query at 1200
        // reuses the map and one at 1201 rebuilds it.
        if (cacheStamp != Long.MIN_VALUE && now - cacheStamp <= CACHE_TTL_TICKS) return byChunk;
        Map<Long, List<Box>> built = build(level);
        byChunk = built;
        cacheStamp = now;
        return built;
    }

    private static Map<Long, List<Box>> build(ServerLevel level) {
        Map<Long, List<Box>> map = new HashMap<>();
        try {
            // A failure to load the plans is swallowed, and the index is then built from whatever
            // plans are already available.
            CityPlanManager.ensureLoaded(level);
        } catch (Throwable ignored) {}
        List<CityPlan> plans =
                new ArrayList<>(CityPlanManager.getAll().values());

        // Links each plan center key to its faction, so that tower boxes can be given an owner; a
        // tower with no matching plan gets a null owner.
        Map<Long, String> centerOwner = new HashMap<>();
        for (CityPlan plan : plans) {
            if (plan == null || plan.center == null) continue;
            centerOwner.put(VillageFaction.centerKey(plan.center), plan.factionId);
        }
        for (Map.Entry<Long, TowerFootprint.Print> e : new ArrayList<>(TowerFootprint.BY_CENTER.entrySet())) {
            TowerFootprint.Print p = e.getValue();
            if (p == null) continue;
            long ck = e.getKey();
            // The top is baseY plus the larger of sizeY and 32, so a tower 10 high is still
            // protected 32 blocks up.
            add(map, new Box(p.minX() - PLOT_MARGIN, p.baseY() - PLOT_DOWN, p.minZ() - PLOT_MARGIN,
                    p.minX() + p.sizeX() - 1 + PLOT_MARGIN, p.baseY() + Math.max(p.sizeY(), PLOT_UP),
                    p.minZ() + p.sizeZ() - 1 + PLOT_MARGIN, centerOwner.get(ck), ck));
        }

        for (CityPlan plan : plans) {
            if (plan == null) continue;
            String owner = plan.factionId;
            long ck = plan.center == null ? NO_CENTER
                    : VillageFaction.centerKey(plan.center);
            // An exception skips the rest of this plan only; boxes already added and the other
            // plans are kept.
            try {
                for (Plot p : plan.plots) {
                    if (p == null || !p.built || p.anchor == null) continue;
                    int size = Math.max(p.width, p.depth);
                    if (size <= 0) size = PLOT_FALLBACK_SIZE;
                    // Example: width 9 and depth 5 give a size of 9 and a half of 4+2=6, so the
                    // square spans the anchor ±6, 13 blocks across.
                    int half = size / 2 + PLOT_MARGIN;
                    add(map, new Box(p.anchor.m_123341_() - half, p.anchor.m_123342_() - PLOT_DOWN,
                            p.anchor.m_123343_() - half, p.anchor.m_123341_() + half, p.anchor.m_123342_() + PLOT_UP,
                            p.anchor.m_123343_() + half, owner, ck));
                    if (p.roadConnect != null) {
                        add(map, corridor(p.roadConnect, p.anchor, ROAD_MARGIN, ROAD_DOWN, ROAD_UP, owner, ck));
                    }
                }
                for (RoadSegment seg : plan.roads) {
                    if (seg == null || !seg.built || seg.a == null || seg.b == null) continue;
                    add(map, corridor(seg.a, seg.b, ROAD_MARGIN, ROAD_DOWN, ROAD_UP, owner, ck));
                }
            } catch (Throwable ignored) {}
        }
        return map;
    }

    /**
     * Takes the axis-aligned bounding box of the two points, widened by margin horizontally, down
     * below the lower point and up above the higher one.
     */
    private static Box corridor(BlockPos a, BlockPos b, int margin, int down, int up, String owner, long centerKey) {
        return new Box(Math.min(a.m_123341_(), b.m_123341_()) - margin, Math.min(a.m_123342_(), b.m_123342_()) - down,
                Math.min(a.m_123343_(), b.m_123343_()) - margin, Math.max(a.m_123341_(), b.m_123341_()) + margin,
                Math.max(a.m_123342_(), b.m_123342_()) + up, Math.max(a.m_123343_(), b.m_123343_()) + margin, owner, centerKey);
    }

    private static void add(Map<Long, List<Box>> map, Box box) {
        // The arithmetic shift floors toward negative infinity, so x0=-3 falls in chunk -1, not 0.
        int cx0 = box.x0() >> 4, cx1 = box.x1() >> 4, cz0 = box.z0() >> 4, cz1 = box.z1() >> 4;
        for (int cx = cx0; cx <= cx1; cx++) {
            for (int cz = cz0; cz <= cz1; cz++) {
                map.computeIfAbsent(chunkKey(cx, cz), k -> new ArrayList<>(4)).add(box);
            }
        }
    }

    // Packs chunk x into the high 32 bits and chunk z into the low 32 bits
    private static long chunkKey(int cx, int cz) {
        // Masking z keeps a negative value such as -1 from sign-extending over the x bits.
        return ((long) cx << 32) | (cz & 0xFFFFFFFFL);
    }
}
