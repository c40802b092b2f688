// Stand-in for Minecraft: only what Village Recruits calls.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.DifficultyInstance;

/** A level as events and placement see it. */
public interface LevelAccessor extends LevelReader, LevelWriter, EntityGetter {

    /** getCurrentDifficultyAt */
    DifficultyInstance m_6436_(BlockPos pos);

    /** getRandom */
    RandomSource m_213780_();
}
