// Stand-in for Minecraft: only what Village Recruits calls.
package net.minecraft.world;

/** The local difficulty handed to finalizeSpawn (always normal here). */
public class DifficultyInstance {
}
