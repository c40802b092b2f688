/*
 * Serves /vr to any player, with no requires guard. A caller who passes VRQueries.isTeamLeader
 * gets the overview and materials data sent; anyone else gets the failure reply.
 */
package com.example.villagerecruits.commands;

import static com.example.villagerecruits.commands.CommandUtil.*;

import com.example.villagerecruits.network.C2SRequestMaterials;
import com.example.villagerecruits.network.C2SRequestOverview;
import com.example.villagerecruits.network.VRQueries;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.RegisterCommandsEvent;

/** /vr: opens the faction leader's panel (overview, materials, map) on the client. */
public class VrCommand {

    public static void register(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.m_82127_("vr").executes(c -> run(c.getSource())));
    }

    private static int run(CommandSourceStack src) {
        ServerPlayer sp = asPlayer(src);
        if (sp == null) return 0;
        if (!VRQueries.isTeamLeader(sp)) return fail(src, "Only a faction leader can open the /vr panel.");
        // The overview is sent before the materials, and the command returns 1 as soon as both
        // sends have been made.
        C2SRequestOverview.send(sp);
        C2SRequestMaterials.send(sp);
        return 1;
    }
}
