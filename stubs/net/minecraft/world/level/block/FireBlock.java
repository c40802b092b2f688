// Stand-in for Minecraft: only what Village Recruits calls.
package net.minecraft.world.level.block;

import org.spongepowered.asm.mixin.Mixins;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;

/** Fire: the level's fire tick has each fire catch the flammable blocks beside it. */
public class FireBlock extends Block {

    public FireBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    /** Forge's tryCatchFire, which replaces vanilla checkBurnOut (private in the game; the stand-in's fire tick calls it):
     *  the block at pos catches fire, unless a mixin handler at its head cancels. */
    public void tryCatchFire(Level level, BlockPos pos, int chance, RandomSource random, int age, Direction face) {
        if (Mixins.injectHead(this, "tryCatchFire", level, pos, chance, random, age, face).isCancelled()) {
            return;
        }
        level.m_7731_(pos, m_49966_(), 3);
    }
}
