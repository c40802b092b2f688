// Stand-in for Workers: only what Village Recruits calls.
package com.talhanation.workers.world;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

/** One block of a build: the world position and the state to place there. */
public class BuildBlock {

    private final BlockPos pos;
    private final BlockState state;

    public BuildBlock(BlockPos pos, BlockState state) {
        this.pos = pos;
        this.state = state;
    }

    public BlockPos getPos() { return pos; }
    public BlockState getState() { return state; }
}
