// Stand-in for Minecraft: only what Village Recruits calls.
package net.minecraft.world.level.chunk;

/** Hands out a level's chunks. */
public abstract class ChunkSource {

    /** getChunkNow: the loaded chunk, or null without loading it. */
    public abstract LevelChunk m_7131_(int chunkX, int chunkZ);
}
