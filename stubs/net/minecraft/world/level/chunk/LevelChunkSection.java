// Stand-in for Minecraft: only what Village Recruits calls.
package net.minecraft.world.level.chunk;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.world.level.block.state.BlockState;

/** 16x16x16 blocks; generated terrain until a block in it is set. */
public class LevelChunkSection {

    private final int bottomY;
    private BlockState[] states;

    public LevelChunkSection(int bottomY) {
        this.bottomY = bottomY;
    }

    /** getBlockState at local 0-15 coordinates */
    public BlockState m_62982_(int x, int y, int z) {
        return states == null ? FlatTerrain.stateAt(bottomY + y) : states[index(x, y, z)];
    }

    public void set(int x, int y, int z, BlockState state) {
        if (states == null) {
            states = new BlockState[4096];
            for (int i = 0; i < 4096; i++) {
                states[i] = FlatTerrain.stateAt(bottomY + (i >> 8));
            }
        }
        states[index(x, y, z)] = state;
    }

    /** hasOnlyAir */
    public boolean m_188008_() {
        return palette().stream().allMatch(BlockState::m_60795_);
    }

    /** maybeHas: some state in the section matches. */
    public boolean m_63002_(Predicate<BlockState> test) {
        return palette().stream().anyMatch(test);
    }

    /** The distinct states in the section. */
    public Set<BlockState> palette() {
        Set<BlockState> out = new LinkedHashSet<>();
        if (states == null) {
            for (int y = 0; y < 16; y++) {
                out.add(FlatTerrain.stateAt(bottomY + y));
            }
        } else {
            for (BlockState s : states) {
                out.add(s);
            }
        }
        return out;
    }

    public boolean isModified() {
        return states != null;
    }

    private static int index(int x, int y, int z) {
        return (y << 8) | (z << 4) | x;
    }
}
