package com.example.villagerecruits.structures;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

/** Ground, water and bridge heights of a column as the road and build code see them. */
public final class RoadGround {

    private RoadGround() {
    }

    private static final Set<Block> TREE = Set.of(
            Blocks.f_49999_, Blocks.f_50000_, Blocks.f_50001_, Blocks.f_50002_, Blocks.f_50003_, Blocks.f_50004_,
            Blocks.f_220832_, Blocks.f_271170_, Blocks.f_50050_, Blocks.f_50051_, Blocks.f_50052_, Blocks.f_50053_,
            Blocks.f_50054_, Blocks.f_50055_, Blocks.f_220838_, Blocks.f_271115_, Blocks.f_152470_, Blocks.f_152471_,
            Blocks.f_50180_, Blocks.f_50181_, Blocks.f_50182_, Blocks.f_50717_, Blocks.f_50191_, Blocks.f_50262_);

    /** Claim-centre Y per column (x << 32 ^ z), stable once measured. */
    private static final Map<Long, Integer> CENTER_Y = new HashMap<>();

    /** Y for claim centres whose column was never loaded (flat sea level + 1). */
    private static final int UNLOADED_CENTER_Y = 64;

    public static boolean isTree(BlockState state, Block block) {
        return TREE.contains(block);
    }

    /** Top block that is ground: not air, plant, tree or road fence; water counts only if stopAtWater. */
    private static int scan(ServerLevel level, int x, int z, boolean stopAtWater) {
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        int y = level.m_6924_(Heightmap.Types.WORLD_SURFACE, x, z) - 1;
        for (; y > level.m_141937_(); y--) {
            BlockState st = level.m_8055_(p.m_122178_(x, y, z));
            if (stopAtWater && st.m_60819_().m_205070_(FluidTags.f_13131_)) return y;
            Block b = st.m_60734_();
            if (!st.m_60812_(level, p).m_83281_() && !TREE.contains(b) && !RoadSoftTag.isSoft(b)
                    && b != Blocks.f_50132_) return y;
        }
        return y;
    }

    /** Y of the topmost ground block, ignoring trees, plants and water above it. */
    public static int surfaceYNoTrees(ServerLevel level, int x, int z) {
        return scan(level, x, z, false);
    }

    /** Y of the water surface in the column, or Integer.MIN_VALUE when its top is not water. */
    public static int waterSurfaceY(ServerLevel level, int x, int z) {
        int y = scan(level, x, z, true);
        return level.m_8055_(new BlockPos(x, y, z)).m_60819_().m_205070_(FluidTags.f_13131_) ? y : Integer.MIN_VALUE;
    }

    /** Y of a road bridge deck (planks over water, air or a pillar), or Integer.MIN_VALUE. */
    public static int existingBridgeDeckY(ServerLevel level, int x, int z) {
        int y = scan(level, x, z, false);
        if (!level.m_8055_(new BlockPos(x, y, z)).m_60713_(Blocks.f_50705_)) return Integer.MIN_VALUE;
        BlockState below = level.m_8055_(new BlockPos(x, y - 1, z));
        return below.m_60795_() || below.m_60713_(Blocks.f_50132_) || !below.m_60819_().m_76178_()
                ? y : Integer.MIN_VALUE;
    }

    /** Whether the surface block is natural terrain (not a road, floor or building). */
    public static boolean surfaceIsNatural(ServerLevel level, int x, int z) {
        return RoadNaturalTag.isNatural(level.m_8055_(new BlockPos(x, surfaceYNoTrees(level, x, z), z)).m_60734_());
    }

    /** Standing Y of a claim centre; never loads a chunk, and keeps the first Y it measured. */
    public static int groundCenterY(ServerLevel level, int x, int z) {
        long key = ((long) x << 32) ^ (z & 0xFFFFFFFFL);
        Integer y = CENTER_Y.get(key);
        if (y != null) return y;
        if (!level.m_7232_(x >> 4, z >> 4)) return UNLOADED_CENTER_Y;
        y = surfaceYNoTrees(level, x, z) + 1;
        CENTER_Y.put(key, y);
        return y;
    }

    public static void reset() {
        CENTER_Y.clear();
    }
}
