// Stand-in for Minecraft: only what Village Recruits calls.
package net.minecraft.world.entity;

public class EntityType<T extends Entity> {
}
