package com.example.villagerecruits.commands;

import static com.example.villagerecruits.commands.CommandUtil.*;

import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.structures.workers.VillageBuilderManager;

import java.util.function.BiFunction;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.RegisterCommandsEvent;

/** /vrbuildfast: completes the nearest village's worksite at once, or arms turbo, or places a building. */
public class VRBuildFastCommand {

    public static void register(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.m_82127_("vrbuildfast").requires(s -> s.m_6761_(2))
            .executes(c -> run(c.getSource(), VillageBuilderManager::rushNearest)));
    }

    /** Runs a builder debug action on the nearest village and relays its status text. */
    static int run(CommandSourceStack src, BiFunction<ServerLevel, VillageFaction, String> action) {
        ServerPlayer sp = asPlayer(src); if (sp == null) return 0;
        VillageFaction f = nearestFaction(src, sp); if (f == null) return 0;
        String msg = action.apply(sp.m_284548_(), f);
        if (msg == null) return fail(src, f.id + " has no village centre.");
        // Green texts and armed turbo report a change; the others say why nothing happened.
        return msg.startsWith("§a") || msg.startsWith("§eTURBO") ? ok(src, msg) : fail(src, msg);
    }
}
