// Stand-in for Minecraft: only what Village Recruits calls.
package net.minecraft.world.level;

public interface ServerLevelAccessor extends LevelAccessor {
}
