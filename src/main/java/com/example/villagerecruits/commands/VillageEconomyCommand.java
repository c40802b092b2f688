/*
 * Lets a player see their own faction's economy: economy points against max_economy_points,
 * expansion points against the expansion cost, and the number of centres it holds. The stock
 * listing follows, and its result becomes the command result.
 */
package com.example.villagerecruits.commands;

import static com.example.villagerecruits.commands.CommandUtil.*;

import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.RegisterCommandsEvent;

/** /village_economy: the caller's faction's points, villages and stock (what the /vr overview and materials show). */
public class VillageEconomyCommand {

    public static void register(RegisterCommandsEvent event) {
        // No requires guard is set here, unlike most commands in this package; ownFaction is what
        // ties the report to the caller's faction.
        event.getDispatcher().register(Commands.m_82127_("village_economy").executes(c -> run(c.getSource())));
    }

    private static int run(CommandSourceStack src) {
        ServerPlayer sp = asPlayer(src); if (sp == null) return 0;
        VillageFaction f = ownFaction(src, sp); if (f == null) return 0;
        ok(src, "Economy of " + f.id + ": " + f.economyPoints + "/" + VRConfig.COMMON.MAX_ECONOMY_POINTS.get()
            + " economy points, " + f.expansionPoints + "/" + VRConfig.COMMON.EXPANSION_COST.get() + " expansion points; villages: "
            + VillageFactionManager.getAllCentersOfFaction(f).size());
        return stock(src, sp.m_284548_(), f);
    }
}
