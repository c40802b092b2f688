// Stand-in for Minecraft: only what Village Recruits calls.
package net.minecraft.world.entity.player;

public abstract class Player extends net.minecraft.world.entity.LivingEntity {
}
