// Stand-in for Minecraft: only what Village Recruits calls.
package net.minecraft.world.entity;

public enum MobSpawnType {
    /**
     * Only three of the game's spawn reasons.
     */
    NATURAL, MOB_SUMMONED, EVENT
}
