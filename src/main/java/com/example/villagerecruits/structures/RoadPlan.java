package com.example.villagerecruits.structures;

import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;

/** The block work of one road: positions by kind, placed in order by RoadScheduler. */
public class RoadPlan {

    /** A stair block and the way it faces. */
    public record Stair(BlockPos pos, Direction facing) {
    }

    public final ServerLevel level;
    public final Set<BlockPos> roadBlocks = new LinkedHashSet<>();       // dirt path at y
    public final Set<BlockPos> flattenBlocks = new LinkedHashSet<>();    // solid ground at y
    public final Set<BlockPos> fillBlocks = new LinkedHashSet<>();       // fill below y down to ground
    public final Set<BlockPos> clearBlocks = new LinkedHashSet<>();      // headroom above y
    public final Set<BlockPos> plankBlocks = new LinkedHashSet<>();      // bridge deck at y
    public final Set<BlockPos> bridgeClearBlocks = new LinkedHashSet<>();// headroom above the deck
    public final Set<BlockPos> fenceBlocks = new LinkedHashSet<>();      // fence post
    public final Set<BlockPos> fenceDownBlocks = new LinkedHashSet<>();  // pillar from the deck down
    public final Set<BlockPos> fenceClearBlocks = new LinkedHashSet<>(); // no fence here (walkway)
    public final Set<BlockPos> treeClearBlocks = new LinkedHashSet<>();  // trees removed above y
    public final Set<BlockPos> sideClearBlocks = new LinkedHashSet<>();  // natural blocks removed above y
    public final Set<BlockPos> grassBlocks = new LinkedHashSet<>();      // grass top at y
    public final Set<Stair> stairBlocks = new LinkedHashSet<>();

    public RoadPlan(ServerLevel level) {
        this.level = level;
    }
}
