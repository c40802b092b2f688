// Stand-in for Minecraft: only what Village Recruits calls.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.level.chunk.ChunkSource;

/** A level as events and placement see it. */
public interface LevelAccessor extends LevelReader, LevelWriter, EntityGetter {

    /** getChunkSource */
    ChunkSource m_7726_();

    /** getCurrentDifficultyAt */
    DifficultyInstance m_6436_(BlockPos pos);

    /** getRandom */
    RandomSource m_213780_();
}
