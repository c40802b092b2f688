// Stand-in for Recruits: only what Village Recruits calls.
package com.talhanation.recruits.init;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.BlockBehaviour;
import net.minecraftforge.registries.*;

/** The recruits: blocks. */
public final class ModBlocks {

    private ModBlocks() {
    }

    public static final DeferredRegister<Block> BLOCKS = DeferredRegister.create(ForgeRegistries.BLOCKS, "recruits");

    /** The recruit block (a solid block); villages form around it. */
    public static final RegistryObject<Block> RECRUIT_BLOCK = BLOCKS.register("recruit_block",
            () -> new Block(BlockBehaviour.Properties.m_284310_()));
}
