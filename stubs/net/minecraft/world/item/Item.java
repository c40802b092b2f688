// Stand-in for Minecraft: only what Village Recruits calls.
package net.minecraft.world.item;

public class Item {
}
