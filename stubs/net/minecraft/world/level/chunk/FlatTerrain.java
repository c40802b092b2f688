// Stand-in for Minecraft: only what Village Recruits calls.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/** The stand-in world's default terrain: stone, three layers of dirt, grass at y=63, air above. */
public final class FlatTerrain {

    public static final int SURFACE_Y = 63;

    private FlatTerrain() {
    }

    public static BlockState stateAt(int y) {
        if (y > SURFACE_Y) return Blocks.f_50016_.m_49966_();
        if (y == SURFACE_Y) return Blocks.f_50440_.m_49966_();
        if (y >= SURFACE_Y - 3) return Blocks.f_50493_.m_49966_();
        return Blocks.f_50069_.m_49966_();
    }
}
