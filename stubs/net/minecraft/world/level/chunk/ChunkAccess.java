// Stand-in for Minecraft: only what Village Recruits calls.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ChunkPos;

/** A chunk column. */
public abstract class ChunkAccess implements BlockGetter {

    /** getPos */
    public abstract ChunkPos m_7697_();

    /** getSection by array index */
    public abstract LevelChunkSection m_183278_(int index);
}
