// Stand-in for Minecraft: only what Village Recruits calls.
package net.minecraft.world.entity.monster;

/** A mob that attacks from range (skeletons, pillagers...). */
public interface RangedAttackMob {
}
