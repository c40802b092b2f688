// Stand-in for Minecraft: only what Village Recruits calls.
package net.minecraft.world.level.block;

/** A wall block (cobblestone wall...): mobs cannot walk over it. */
public class WallBlock extends Block {

    public WallBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
