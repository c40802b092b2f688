/*
 * Prints a heading with the id of the faction nearest the caller, then the stock listing for it,
 * and returns stock's result. VillageEconomyCommand makes the same stock call for the caller's own
 * faction and, unlike this command, registers no requires guard.
 */
package com.example.villagerecruits.commands;

import static com.example.villagerecruits.commands.CommandUtil.*;

import com.example.villagerecruits.faction.VillageFaction;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.RegisterCommandsEvent;

/** /vrstock: the material and equipment stock of the faction nearest the caller. */
public class VrStockCommand {

    public static void register(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.m_82127_("vrstock").requires(s -> s.m_6761_(2))
            .executes(c -> run(c.getSource())));
    }

    private static int run(CommandSourceStack src) {
        ServerPlayer sp = asPlayer(src); if (sp == null) return 0;
        VillageFaction f = nearestFaction(src, sp); if (f == null) return 0;
        ok(src, "Stock of " + f.id + ":");
        return stock(src, sp.m_284548_(), f);
    }
}
