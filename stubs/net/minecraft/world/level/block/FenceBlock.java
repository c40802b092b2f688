// Stand-in for Minecraft: only what Village Recruits calls.
package net.minecraft.world.level.block;

/** A fence: mobs cannot walk over it. */
public class FenceBlock extends Block {

    public FenceBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
