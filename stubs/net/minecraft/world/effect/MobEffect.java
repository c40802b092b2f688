// Stand-in for Minecraft: only what Village Recruits calls.
package net.minecraft.world.effect;

/** A status effect. */
public class MobEffect {
}
