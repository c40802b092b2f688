// Stand-in for Minecraft: only what Village Recruits calls.
package net.minecraft.world.entity;

/** A mob that only fights back once provoked. */
public interface NeutralMob {
}
