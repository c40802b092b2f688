/*
 * Reads or changes the build consent that PlayerBuildConsent stores for each village centre, using
 * the caller's own faction's centre nearest him. The checks run in order: caller is a player,
 * caller has a faction, the faction is a player faction so AI villages are refused, caller is the
 * leader, and a centre exists. With no argument the command only reports the current value. With
 * an argument it refuses a no-op, stores the new value, and when switching on makes sure
 * CityPlanManager has a plan for that centre.
 */
package com.example.villagerecruits.commands;

import static com.example.villagerecruits.commands.CommandUtil.*;

import com.example.villagerecruits.diplomacy.LeaderInteractionManager;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.example.villagerecruits.structures.cityplan.CityPlanManager;
import com.example.villagerecruits.structures.workers.PlayerBuildConsent;
import com.mojang.brigadier.arguments.BoolArgumentType;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.RegisterCommandsEvent;

/** /vrbuildconsent [on]: shows or sets whether workers may build up the leader's nearest player village. */
public class VRBuildConsentCommand {

    public static void register(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.m_82127_("vrbuildconsent")
            .executes(c -> run(c.getSource(), null))
            .then(Commands.m_82129_("on", BoolArgumentType.bool())
                .executes(c -> run(c.getSource(), BoolArgumentType.getBool(c, "on")))));
    }

    private static int run(CommandSourceStack src, Boolean on) {
        ServerPlayer sp = asPlayer(src); if (sp == null) return 0;
        VillageFaction f = ownFaction(src, sp); if (f == null) return 0;
        if (!PlayerBuildConsent.isPlayerFaction(f.id)) return fail(src, "AI villages always build; consent is for player villages.");
        if (!LeaderInteractionManager.isFactionLeader(sp, f.id)) return fail(src, "Only your faction's leader decides on building.");
        ServerLevel level = sp.m_284548_();
        BlockPos center = VillageFactionManager.getNearestCenterOfFaction(level, f, sp.m_20183_());
        if (center == null) return fail(src, f.id + " has no village centre.");
        boolean now = PlayerBuildConsent.isEnabled(level, center);
        String state = "Autonomous building of the village at " + xyz(center) + " is ";
        if (on == null) return ok(src, state + (now ? "ON." : "OFF."));
        // Asking for the value already held is a failure with result 0, and nothing is stored.
        if (on == now) return fail(src, state + "already " + (now ? "ON." : "OFF."));
        PlayerBuildConsent.set(level, center, on);
        // Only switching on calls CityPlanManager; switching off just stores false.
        if (on) CityPlanManager.ensurePlan(level, f, center);
        return ok(src, state + "now " + (on ? "ON." : "OFF."));
    }
}
