// Stand-in for Minecraft: only what Village Recruits calls.
package net.minecraft.server.level;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;

/** The server level's chunks: loaded ones and tickets that keep some loaded. */
public class ServerChunkCache {

    private final ServerLevel level;

    public ServerChunkCache(ServerLevel level) {
        this.level = level;
    }

    /** getChunkNow: the loaded chunk, or null without loading it. */
    public LevelChunk m_7131_(int chunkX, int chunkZ) {
        return level.m_7232_(chunkX, chunkZ) ? level.m_6325_(chunkX, chunkZ) : null;
    }

    /** addRegionTicket: loads the chunks within radius of the centre and keeps them loaded. */
    public <T> void m_8387_(TicketType<T> type, ChunkPos center, int radius, T value) {
        level.addTicket(center, radius);
    }

    /** removeRegionTicket: the chunks are unloaded later unless a player or another ticket needs them. */
    public <T> void m_8438_(TicketType<T> type, ChunkPos center, int radius, T value) {
        level.removeTicket(center, radius);
    }
}
