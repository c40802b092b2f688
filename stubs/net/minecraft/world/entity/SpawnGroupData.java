// Stand-in for Minecraft: only what Village Recruits calls.
package net.minecraft.world.entity;

public interface SpawnGroupData {
}
