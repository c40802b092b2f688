package com.example.villagerecruits.npcgroups;

import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.example.villagerecruits.structures.RoadGround;
import com.example.villagerecruits.structures.TowerFootprint;
import com.example.villagerecruits.structures.cityplan.CityPlan;
import com.example.villagerecruits.structures.cityplan.CityPlanManager;
import com.example.villagerecruits.structures.cityplan.RoadSegment;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;

/**
 * The village road network as patrols see it: the streets of a centre's city plan (or the starting
 * crossroad when it has none), followed outward from the centre as far as they are laid. A column
 * is road when the plan lists it as walkable or it carries a dirt path or a bridge deck.
 */
public final class VillagePatrolRoads {

    private VillagePatrolRoads() {}

    /** Arm length of the starting crossroad, as CityRoadPlanner lays it. */
    private static final int CROSS_LEN = 62;
    private static final int[][] DIRS = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};
    /** Blocks between route vertices. */
    private static final int ROUTE_STEP = 6;
    /** A longer stretch without road ends a street. */
    private static final int MAX_GAP = 12;

    private interface ColumnVisitor {
        void visit(int street, int x, int z);
    }

    /** Standing Y of a column (ground or bridge deck), or Integer.MIN_VALUE when unloaded, water or lava. */
    public static int surfaceY(ServerLevel level, int x, int z) {
        if (!level.m_7232_(x >> 4, z >> 4)) return Integer.MIN_VALUE;
        int deck = RoadGround.existingBridgeDeckY(level, x, z);
        if (deck != Integer.MIN_VALUE) return deck + 1;
        if (RoadGround.waterSurfaceY(level, x, z) != Integer.MIN_VALUE) return Integer.MIN_VALUE;
        int y = RoadGround.surfaceYNoTrees(level, x, z);
        if (y <= level.m_141937_() || !level.m_8055_(new BlockPos(x, y + 1, z)).m_60819_().m_76178_()) return Integer.MIN_VALUE;
        return y + 1;
    }

    /** One route per street from the centre outward; the last vertex is the street's laid end. */
    public static List<List<BlockPos>> leafRoutes(ServerLevel level, BlockPos center) {
        List<List<BlockPos>> routes = new ArrayList<>();
        if (center == null) return routes;
        walkStreets(level, center, ROUTE_STEP, (s, x, z) -> {
            while (routes.size() <= s) routes.add(new ArrayList<>());
            routes.get(s).add(new BlockPos(x, center.m_123342_(), z));
        });
        routes.removeIf(r -> r.size() < 2);
        return routes;
    }

    /** Nearest standable road or bridge column of any village within {@code radius} blocks, or null. */
    public static BlockPos nearestRoadOrBridge(ServerLevel level, BlockPos from, double radius) {
        BlockPos[] best = {null};
        double[] bestD = {radius * radius};
        for (VillageFaction f : VillageFactionManager.getAllFactions()) {
            for (BlockPos c : VillageFactionManager.getAllCentersOfFaction(f)) {
                if (horizDist2(c, from.m_123341_(), from.m_123343_()) > (radius + CROSS_LEN) * (radius + CROSS_LEN)) continue;
                walkStreets(level, c, 2, (s, x, z) -> {
                    double d = horizDist2(from, x, z);
                    if (d >= bestD[0]) return;
                    int y = surfaceY(level, x, z);
                    if (y == Integer.MIN_VALUE) return;
                    bestD[0] = d;
                    best[0] = new BlockPos(x, y, z);
                });
            }
        }
        return best[0];
    }

    /**
     * Visits the road columns of each street of the centre every {@code step} blocks (and its far
     * end), skipping the tower, until more than MAX_GAP blocks pass without road.
     */
    private static void walkStreets(ServerLevel level, BlockPos center, int step, ColumnVisitor v) {
        CityPlan plan = level.m_46472_() == Level.f_46428_ ? CityPlanManager.getByCenter(center) : null;
        List<BlockPos[]> streets = new ArrayList<>();
        if (plan != null && !plan.roads.isEmpty()) {
            for (RoadSegment s : plan.roads) streets.add(new BlockPos[] {s.a, s.b});
        } else {
            for (int[] d : DIRS) streets.add(new BlockPos[] {center, center.m_7918_(d[0] * CROSS_LEN, 0, d[1] * CROSS_LEN)});
        }
        TowerFootprint.Print tower = TowerFootprint.of(center);
        for (int s = 0; s < streets.size(); s++) {
            BlockPos a = streets.get(s)[0], b = streets.get(s)[1];
            int sx = Integer.signum(b.m_123341_() - a.m_123341_()), sz = Integer.signum(b.m_123343_() - a.m_123343_());
            int len = Math.max(Math.abs(b.m_123341_() - a.m_123341_()), Math.abs(b.m_123343_() - a.m_123343_()));
            int lastRoad = 0;
            for (int t = 0; t <= len && t - lastRoad <= MAX_GAP; t = t == len ? len + 1 : Math.min(t + step, len)) {
                int x = a.m_123341_() + sx * t, z = a.m_123343_() + sz * t;
                if (tower != null && tower.occupies(x, z)) {
                    lastRoad = t;
                } else if (isRoad(level, plan, x, z)) {
                    lastRoad = t;
                    v.visit(s, x, z);
                }
            }
        }
    }

    private static boolean isRoad(ServerLevel level, CityPlan plan, int x, int z) {
        if (plan != null && plan.isWalkColumn(x, z)) return true;
        if (!level.m_7232_(x >> 4, z >> 4)) return false;
        return RoadGround.existingBridgeDeckY(level, x, z) != Integer.MIN_VALUE
                || level.m_8055_(new BlockPos(x, RoadGround.surfaceYNoTrees(level, x, z), z)).m_60713_(Blocks.f_152481_);
    }

    private static double horizDist2(BlockPos p, int x, int z) {
        double dx = p.m_123341_() - x, dz = p.m_123343_() - z;
        return dx * dx + dz * dz;
    }
}
