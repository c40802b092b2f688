package com.example.villagerecruits.structures.cityplan;

import net.minecraft.core.BlockPos;

/** A straight, axis-aligned street of a city plan, from a to b. */
public class RoadSegment {

    public BlockPos a;
    public BlockPos b;
    /** Laid in full. */
    public boolean built;

    public RoadSegment(BlockPos a, BlockPos b, boolean built) {
        this.a = a;
        this.b = b;
        this.built = built;
    }
}
