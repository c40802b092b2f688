// Stand-in for Minecraft: only what Village Recruits calls.
package net.minecraft.world.level.block;

public class Block {
}
