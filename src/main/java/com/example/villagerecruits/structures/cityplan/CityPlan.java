package com.example.villagerecruits.structures.cityplan;

import com.example.villagerecruits.structures.TowerFootprint;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;

/** A village centre's streets and building plots, plus the walkable road columns known so far. */
public class CityPlan {

    public String factionId;
    public BlockPos center;
    public final List<Plot> plots = new ArrayList<>();
    public final List<RoadSegment> roads = new ArrayList<>();
    /** Road columns (x << 32 ^ z) that pathfinding may use, placed or queued. */
    final Set<Long> walkColumns = new HashSet<>();

    public CityPlan(String factionId, BlockPos center) {
        this.factionId = factionId;
        this.center = center;
    }

    /** The first unbuilt plot in plan order; plots under the centre's tower are skipped for good. */
    public Plot nextBuildablePlot() {
        TowerFootprint.Print tower = TowerFootprint.of(center);
        for (Plot p : plots) {
            if (p.built || p.anchor == null) continue;
            if (tower != null && overlapsTower(p, tower)) {
                p.built = true;
                continue;
            }
            return p;
        }
        return null;
    }

    private static boolean overlapsTower(Plot p, TowerFootprint.Print t) {
        int hx = Math.max(p.width, 1) / 2, hz = Math.max(p.depth, 1) / 2;
        int x = p.anchor.m_123341_(), z = p.anchor.m_123343_();
        return x + hx >= t.minX() && x - hx < t.minX() + t.sizeX() && z + hz >= t.minZ() && z - hz < t.minZ() + t.sizeZ();
    }

    /** @return true if the column was not known yet */
    public boolean addWalkColumn(int x, int z) {
        return walkColumns.add(((long) x << 32) ^ (z & 0xFFFFFFFFL));
    }

    public boolean isWalkColumn(int x, int z) {
        return walkColumns.contains(((long) x << 32) ^ (z & 0xFFFFFFFFL));
    }

    /** The street the plot connects to, or null. */
    public RoadSegment roadOf(Plot plot) {
        return plot != null && plot.streetIndex >= 0 && plot.streetIndex < roads.size() ? roads.get(plot.streetIndex) : null;
    }
}
