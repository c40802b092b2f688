// Stand-in for Minecraft: only what Village Recruits calls.
package net.minecraft.world.level.block;

/** A crop growing on farmland. */
public class CropBlock extends BushBlock {

    public CropBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
