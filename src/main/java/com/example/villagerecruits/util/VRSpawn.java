package com.example.villagerecruits.util;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.levelgen.Heightmap;

/** Where to put an entity that is deployed around a point. */
public final class VRSpawn {

    private VRSpawn() {}

    /** Surface spot (water included) radius blocks from center at the angle; unloaded: the centre's surface, else the centre. Never null. */
    public static BlockPos deploySpotAround(ServerLevel level, BlockPos center, double radius, double angleRadians) {
        BlockPos at = around(center, radius, angleRadians);
        BlockPos spot = surface(level, at.m_123341_(), at.m_123343_());
        if (spot == null) spot = surface(level, center.m_123341_(), center.m_123343_());
        return spot != null ? spot : center;
    }

    /** The column radius blocks from center at the angle (at the centre's height). */
    public static BlockPos around(BlockPos center, double radius, double angleRadians) {
        return center.m_7918_((int) Math.round(Math.cos(angleRadians) * radius), 0,
                (int) Math.round(Math.sin(angleRadians) * radius));
    }

    /** First free block above the column's top, or null when its chunk is not loaded or it has no floor. */
    private static BlockPos surface(ServerLevel level, int x, int z) {
        if (!level.m_7232_(x >> 4, z >> 4)) return null;
        int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
        return y > level.m_141937_() ? new BlockPos(x, y, z) : null;
    }
}
