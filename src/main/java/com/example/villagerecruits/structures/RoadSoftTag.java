/*
 * Decides whether a block counts as soft surface for road work by testing membership in a fixed
 * set built once when the class loads. Unlike the natural-block check, there is no registry
 * fallback, so only the listed blocks ever return true.
 */
package com.example.villagerecruits.structures;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

/**
 * Blocks counted as soft surface when laying road.
 */
public class RoadSoftTag {

    /**
     * Written only during class initialisation and read only by isSoft, so its contents stay fixed
     * once the class is loaded.
     */
    private static final Set<Block> SOFT = new HashSet<>();

    static {
        // A block is soft only if its constant appears in this initializer. Any block left out,
        // including every block from another mod, is reported as not soft.
        SOFT.add(Blocks.f_50034_);
        SOFT.add(Blocks.f_50359_);
        SOFT.add(Blocks.f_50035_);
        SOFT.add(Blocks.f_50360_);
        SOFT.add(Blocks.f_50036_);
        SOFT.add(Blocks.f_50111_);
        SOFT.add(Blocks.f_50112_);
        SOFT.add(Blocks.f_50113_);
        SOFT.add(Blocks.f_50114_);
        SOFT.add(Blocks.f_50115_);
        SOFT.add(Blocks.f_50116_);
        SOFT.add(Blocks.f_50117_);
        SOFT.add(Blocks.f_50118_);
        SOFT.add(Blocks.f_50119_);
        SOFT.add(Blocks.f_50120_);
        SOFT.add(Blocks.f_50121_);
        SOFT.add(Blocks.f_50071_);
        SOFT.add(Blocks.f_50356_);
        SOFT.add(Blocks.f_50357_);
        SOFT.add(Blocks.f_50358_);
        SOFT.add(Blocks.f_50355_);
        SOFT.add(Blocks.f_50181_);
        SOFT.add(Blocks.f_50180_);
        SOFT.add(Blocks.f_50182_);
        SOFT.add(Blocks.f_50717_);
        SOFT.add(Blocks.f_50191_);
        SOFT.add(Blocks.f_50130_);
        SOFT.add(Blocks.f_50128_);
        SOFT.add(Blocks.f_50571_);
        SOFT.add(Blocks.f_50570_);
        SOFT.add(Blocks.f_50133_);
        SOFT.add(Blocks.f_50186_);
        SOFT.add(Blocks.f_50262_);
        // This run repeats entries added above, and more repeats follow. The set holds each block
        // once, so deleting a single line does not remove a block that is added again elsewhere.
        SOFT.add(Blocks.f_50111_);
        SOFT.add(Blocks.f_50112_);
        SOFT.add(Blocks.f_50113_);
        SOFT.add(Blocks.f_50114_);
        SOFT.add(Blocks.f_50115_);
        SOFT.add(Blocks.f_50116_);
        SOFT.add(Blocks.f_50117_);
        SOFT.add(Blocks.f_50118_);
        SOFT.add(Blocks.f_50119_);
        SOFT.add(Blocks.f_50120_);
        SOFT.add(Blocks.f_50121_);
        SOFT.add(Blocks.f_50071_);
        SOFT.add(Blocks.f_50070_);
        SOFT.add(Blocks.f_271329_);
        SOFT.add(Blocks.f_50355_);
        SOFT.add(Blocks.f_50356_);
        SOFT.add(Blocks.f_50357_);
        SOFT.add(Blocks.f_50358_);
        SOFT.add(Blocks.f_276668_);
        SOFT.add(Blocks.f_271445_);
        SOFT.add(Blocks.f_152540_);
        SOFT.add(Blocks.f_152542_);
        SOFT.add(Blocks.f_152541_);
        SOFT.add(Blocks.f_50072_);
        SOFT.add(Blocks.f_50073_);
        SOFT.add(Blocks.f_50050_);
        SOFT.add(Blocks.f_50051_);
        SOFT.add(Blocks.f_50052_);
        SOFT.add(Blocks.f_50053_);
        SOFT.add(Blocks.f_50054_);
        SOFT.add(Blocks.f_50055_);
        SOFT.add(Blocks.f_220838_);
        SOFT.add(Blocks.f_271115_);
        SOFT.add(Blocks.f_152470_);
        SOFT.add(Blocks.f_152471_);
        SOFT.add(Blocks.f_49999_);
        SOFT.add(Blocks.f_50000_);
        SOFT.add(Blocks.f_50001_);
        SOFT.add(Blocks.f_50002_);
        SOFT.add(Blocks.f_50003_);
        SOFT.add(Blocks.f_50004_);
        SOFT.add(Blocks.f_220832_);
        SOFT.add(Blocks.f_271170_);
        SOFT.add(Blocks.f_50125_);
        SOFT.add(Blocks.f_50127_);
    }

    /**
     * A pure lookup with no side effects. A null argument returns false, since HashSet.contains
     * accepts null.
     */
    public static boolean isSoft(Block block) {
        return SOFT.contains(block);
    }
}
