/*
 * Hands the faction nearest the caller to VillageExpansionManager.forceExpansionForFaction. It
 * passes the immediate flag, which is false when the argument is left out, and a callback that
 * sends each progress line to the caller as a normal reply. A true result returns 1 with no extra
 * message; false adds a failure line and returns 0.
 */
package com.example.villagerecruits.commands;

import static com.example.villagerecruits.commands.CommandUtil.*;

import com.example.villagerecruits.expansion.VillageExpansionManager;
import com.example.villagerecruits.faction.VillageFaction;
import com.mojang.brigadier.arguments.BoolArgumentType;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.RegisterCommandsEvent;

/** /force_expansion [immediate]: the faction nearest the caller expands now, ignoring funds and the config switch. */
public class ForceExpansionCommand {

    public static void register(RegisterCommandsEvent event) {
        // Both branches share run: the bare command passes false, and the bool branch passes the
        // parsed argument.
        event.getDispatcher().register(Commands.m_82127_("force_expansion").requires(s -> s.m_6761_(2))
            .executes(c -> run(c.getSource(), false))
            .then(Commands.m_82129_("immediate", BoolArgumentType.bool())
                .executes(c -> run(c.getSource(), BoolArgumentType.getBool(c, "immediate")))));
    }

    private static int run(CommandSourceStack src, boolean immediate) {
        ServerPlayer sp = asPlayer(src); if (sp == null) return 0;
        VillageFaction f = nearestFaction(src, sp); if (f == null) return 0;
        return VillageExpansionManager.forceExpansionForFaction(sp.m_284548_(), f, immediate, line -> ok(src, line))
            ? 1 : fail(src, "No expansion started for " + f.id + ".");
    }
}
