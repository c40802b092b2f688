package com.example.villagerecruits.structures;

import com.example.villagerecruits.faction.VillageFaction;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.server.level.ServerLevel;

/** Box of each village's tower, by centre key; saved by TowerFootprintSaveData. */
public final class TowerFootprint {

    private TowerFootprint() {
    }

    /** A tower's template box: min corner and size. */
    public record Print(int minX, int minZ, int baseY, int sizeX, int sizeY, int sizeZ) {
        public boolean occupies(int x, int z) {
            return x >= minX && x < minX + sizeX && z >= minZ && z < minZ + sizeZ;
        }
    }

    public static final Map<Long, Print> BY_CENTER = new HashMap<>();

    public static void record(ServerLevel level, BlockPos center, BlockPos origin, Vec3i size) {
        if (center == null || origin == null || size == null) return;
        BY_CENTER.put(VillageFaction.centerKey(center), new Print(origin.m_123341_(), origin.m_123343_(),
                origin.m_123342_(), size.m_123341_(), size.m_123342_(), size.m_123343_()));
    }

    public static Print of(BlockPos center) {
        return center == null ? null : BY_CENTER.get(VillageFaction.centerKey(center));
    }

    /** Road height at the centre: the tower floor, or Integer.MIN_VALUE when no tower is known. */
    public static int groundY(BlockPos center) {
        Print p = of(center);
        return p == null ? Integer.MIN_VALUE : p.baseY();
    }

    public static void reset() {
        BY_CENTER.clear();
    }
}
