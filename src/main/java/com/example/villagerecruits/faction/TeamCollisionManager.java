package com.example.villagerecruits.faction;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.scores.PlayerTeam;
import net.minecraft.world.scores.Scoreboard;
import net.minecraft.world.scores.Team;

/**
 * AI faction teams don't push their own members, so crowded garrisons and squads
 * don't shove each other around; enemies still collide.
 */
public final class TeamCollisionManager {

    private static final Team.CollisionRule RULE = Team.CollisionRule.PUSH_OTHER_TEAMS;

    private TeamCollisionManager() {}

    public static void apply(PlayerTeam team) {
        if (team != null && team.m_7156_() != RULE) team.m_83344_(RULE);
    }

    /** Re-applies the rule to every AI faction team (other code may change it). */
    public static void enforce(ServerLevel level) {
        Scoreboard board = level.m_6188_();
        for (VillageFaction f : VillageFactionManager.getAllFactions()) {
            if (VillageFactionManager.isAiVillageFaction(f.id)) apply(board.m_83489_(f.id));
        }
    }
}
