// Stand-in for Minecraft: only what Village Recruits calls.
package net.minecraft.world.scores;

import java.util.Collection;

/** A scoreboard team. */
public abstract class Team {

    /** getName */
    public abstract String m_5758_();

    /** getPlayers: the entry names in the team. */
    public abstract Collection<String> m_6809_();

    /** getCollisionRule */
    public abstract CollisionRule m_7156_();

    /** Who members of the team push. */
    public enum CollisionRule { ALWAYS, PUSH_OTHER_TEAMS }
}
