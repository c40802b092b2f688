// Stand-in for Minecraft: only what Village Recruits calls.
package net.minecraft.world.entity;

public abstract class Mob extends LivingEntity {
}
