package com.example.villagerecruits.structures;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;

/**
 * Tower foundation. Given the tower's footprint, it finds the lowest support
 * surface anywhere under the footprint and fills the columns below that level
 * with material matched to the biome.
 */
public final class TowerFoundation {

    private static final int MAX_DEPTH = 24;
    private static final int MAX_SCAN_HEIGHT = 24;

    private TowerFoundation() {
    }

    /**
     * Fill below the tower footprint.
     */
    public static void fill(ServerLevel level, BlockPos origin, Vec3i size) {
        int sx = Math.max(1, size.m_123341_());
        int sz = Math.max(1, size.m_123343_());
        int sy = Math.min(Math.max(1, size.m_123342_()), MAX_SCAN_HEIGHT);
        // Scan each column upward from the origin for its first solid block;
        // the lowest of these is the support level for the whole footprint.
        int topCap = Math.min(level.m_151558_() - 1, origin.m_123342_() + sy - 1);
        BlockPos.MutableBlockPos scan = new BlockPos.MutableBlockPos();
        int[] lowestSupport = new int[sx * sz];
        int globalLowest = Integer.MAX_VALUE;
        for (int dz = 0; dz < sz; dz++) {
            for (int dx = 0; dx < sx; dx++) {
                int column = dx + dz * sx;
                lowestSupport[column] = -1;
                int x = origin.m_123341_() + dx;
                int z = origin.m_123343_() + dz;
                LevelChunk chunk = level.m_7726_().m_7131_(x >> 4, z >> 4);
                if (chunk == null) {
                    continue;
                }
                for (int y = origin.m_123342_(); y <= topCap; y++) {
                    scan.m_122178_(x, y, z);
                    BlockState st = chunk.m_8055_(scan);
                    if (!st.m_60795_() && st.m_60838_(level, scan)) {
                        lowestSupport[column] = y;
                        if (y < globalLowest) {
                            globalLowest = y;
                        }
                        break;
                    }
                }
            }
        }
        if (globalLowest == Integer.MAX_VALUE) {
            return;
        }

        // Flags (50) = client sync, no shape updates, no drops, and no neighbour
        // updates, so freshly placed sand does not start falling.
        int flags = 50;
        BlockPos.MutableBlockPos wp = new BlockPos.MutableBlockPos();
        for (int dz = 0; dz < sz; dz++) {
            for (int dx = 0; dx < sx; dx++) {
                if (lowestSupport[dx + dz * sx] < 0) {
                    continue;
                }
                int x = origin.m_123341_() + dx;
                int z = origin.m_123343_() + dz;
                Block fillBlock = foundationBlockFor(level, wp.m_122178_(x, globalLowest, z));
                for (int d = 1; d <= MAX_DEPTH; d++) {
                    int y = globalLowest - d;
                    if (y <= level.m_141937_()) {
                        break;
                    }
                    wp.m_122178_(x, y, z);
                    BlockState st = level.m_8055_(wp);
                    // Stop at the first solid, fluid-free, non-replaceable block.
                    if (!st.m_60795_()
                            && st.m_60819_().m_76178_()
                            && !st.m_247087_()) {
                        break;
                    }
                    level.m_7731_(wp, fillBlock.m_49966_(), flags);
                }
            }
        }
    }

    /** Foundation block matched to the biome at the tower site. */
    public static Block foundationBlockFor(ServerLevel level, BlockPos pos) {
        String path = level.m_204166_(pos).m_203543_()
                .map(k -> k.m_135782_().m_135815_())
                .orElse("");
        if (path.contains("badlands") || path.contains("mesa")) {
            return Blocks.f_49993_;
        }
        if (path.contains("desert") || path.contains("beach") || path.contains("sand")) {
            return Blocks.f_49992_;
        }
        return Blocks.f_50493_;
    }

}
