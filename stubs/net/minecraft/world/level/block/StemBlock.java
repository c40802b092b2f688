// Stand-in for Minecraft: only what Village Recruits calls.
package net.minecraft.world.level.block;

/** A pumpkin or melon stem. */
public class StemBlock extends BushBlock {

    public StemBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
