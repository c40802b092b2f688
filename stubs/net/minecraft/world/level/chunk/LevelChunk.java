// Stand-in for Minecraft: only what Village Recruits calls.
package net.minecraft.world.level.chunk;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

/** A loaded chunk of a level: its sections, block entities and column heights. */
public class LevelChunk extends ChunkAccess {

    private final Level level;
    private final ChunkPos pos;
    private final LevelChunkSection[] sections;
    private final Map<BlockPos, BlockEntity> blockEntities = new LinkedHashMap<>();
    private final int[][] heights = new int[Heightmap.Types.values().length][256];

    public LevelChunk(Level level, ChunkPos pos) {
        this.level = level;
        this.pos = pos;
        this.sections = new LevelChunkSection[level.m_151559_()];
        for (int i = 0; i < sections.length; i++) {
            sections[i] = new LevelChunkSection(level.m_151568_(i) << 4);
        }
        for (int[] h : heights) {
            java.util.Arrays.fill(h, Integer.MIN_VALUE);
        }
    }

    @Override
    public ChunkPos m_7697_() {
        return pos;
    }

    @Override
    public LevelChunkSection m_183278_(int index) {
        return sections[index];
    }

    @Override
    public int m_141937_() {
        return level.m_141937_();
    }

    @Override
    public int getHeight() {
        return level.getHeight();
    }

    @Override
    public BlockState m_8055_(BlockPos p) {
        int y = p.m_123342_();
        if (y < m_141937_() || y >= m_151558_()) {
            return net.minecraft.world.level.block.Blocks.f_50016_.m_49966_();
        }
        return sections[m_151564_(y)].m_62982_(p.m_123341_() & 15, y & 15, p.m_123343_() & 15);
    }

    /** Stores a state and forgets the column's cached heights. */
    public void setBlockState(BlockPos p, BlockState state) {
        // Unlike Minecraft, this stub returns no previous state, adds or removes no block entity
        // and runs no placement callbacks; it only stores the state and clears the column's cached
        // heights, which height fills again on its next call.
        int y = p.m_123342_();
        sections[m_151564_(y)].set(p.m_123341_() & 15, y & 15, p.m_123343_() & 15, state);
        int col = (p.m_123341_() & 15) | ((p.m_123343_() & 15) << 4);
        for (int[] h : heights) {
            h[col] = Integer.MIN_VALUE;
        }
    }

    @Override
    public BlockEntity m_7702_(BlockPos p) {
        return blockEntities.get(p);
    }

    /** getBlockEntities */
    public Map<BlockPos, BlockEntity> m_62954_() {
        return blockEntities;
    }

    /** First Y above the column's top block of the heightmap's kind. */
    public int height(Heightmap.Types type, int x, int z) {
        int col = (x & 15) | ((z & 15) << 4);
        int[] h = heights[type.ordinal()];
        if (h[col] == Integer.MIN_VALUE) {
            h[col] = m_141937_();
            BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
            for (int y = m_151558_() - 1; y >= m_141937_(); y--) {
                if (type.counts(m_8055_(p.m_122178_(x, y, z)))) {
                    h[col] = y + 1;
                    break;
                }
            }
        }
        return h[col];
    }

    public LevelChunkSection[] sections() {
        return sections;
    }
}
