package com.example.villagerecruits.structures.cityplan;

import net.minecraft.core.BlockPos;

/** A building plot beside a street: footprint centre, connection point on the street, progress. */
public class Plot {

    public BlockPos anchor;
    public BlockPos roadConnect;
    /** Building placed (or the plot skipped). */
    public boolean built;
    /** Connector road to the street laid. */
    public boolean roadBuilt;
    public int width;
    public int depth;
    /** Planned structure; null = any. */
    public String structureKey;
    /** Index of its street in CityPlan.roads. */
    public int streetIndex;

    public Plot(BlockPos anchor, BlockPos roadConnect, int width, int depth, String structureKey, int streetIndex) {
        this.anchor = anchor;
        this.roadConnect = roadConnect;
        this.width = width;
        this.depth = depth;
        this.structureKey = structureKey;
        this.streetIndex = streetIndex;
    }
}
