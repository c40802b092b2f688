// Stand-in for Minecraft: only what Village Recruits calls.
package net.minecraft.world.entity.item;

public class ItemEntity extends net.minecraft.world.entity.Entity {
}
