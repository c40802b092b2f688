// Stand-in for Minecraft: only what Village Recruits calls.
package net.minecraft.world.level.chunk;

public abstract class ChunkAccess {
}
