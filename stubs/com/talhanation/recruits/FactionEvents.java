// Stand-in for Recruits: only what Village Recruits calls.
package com.talhanation.recruits;

import com.talhanation.recruits.world.RecruitsDiplomacyManager;
import com.talhanation.recruits.world.RecruitsFactionManager;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/** The live faction and diplomacy managers (set by Main while a server runs). */
public class FactionEvents {

    public static RecruitsFactionManager recruitsFactionManager;
    public static RecruitsDiplomacyManager recruitsDiplomacyManager;

    /** There is no screen here: the player is told the command that founds a faction. */
    public static void openTeamEditScreen(ServerPlayer player) {
        player.m_213846_(Component.m_237113_("Found your faction with /recruits faction <name>"));
    }
}
