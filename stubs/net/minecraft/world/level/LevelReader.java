// Stand-in for Minecraft: only what Village Recruits calls.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.levelgen.Heightmap;

/** Read access to a level. */
public interface LevelReader extends BlockGetter {

    /** isClientSide */
    boolean m_5776_();

    /** hasChunk: the chunk is loaded. */
    boolean m_7232_(int chunkX, int chunkZ);

    /** getBiome */
    Holder<Biome> m_204166_(BlockPos pos);

    /** getHeight: first Y above the column's top block of the heightmap's kind. */
    int m_6924_(Heightmap.Types type, int x, int z);
}
