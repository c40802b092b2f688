// Stand-in for Minecraft: only what Village Recruits calls.
package net.minecraft.world.entity;

/** Spawn category of an entity type. */
public enum MobCategory {
    /**
     * Only three of the game's mob categories.
     */
    MONSTER(false), CREATURE(true), MISC(true);

    private final boolean friendly;

    MobCategory(boolean friendly) {
        this.friendly = friendly;
    }

    /** isFriendly */
    public boolean m_21609_() {
        return friendly;
    }
}
