// Stand-in for Minecraft: only what Village Recruits calls.
package net.minecraft.world.level.block;

/** A plant that grows on soil (flowers, grass, saplings, crops). */
public class BushBlock extends Block {

    public BushBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
