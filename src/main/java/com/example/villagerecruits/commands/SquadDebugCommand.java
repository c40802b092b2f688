package com.example.villagerecruits.commands;

import static com.example.villagerecruits.commands.CommandUtil.*;

import com.example.villagerecruits.npcgroups.VillageSquadManager;

import net.minecraft.commands.Commands;
import net.minecraftforge.event.RegisterCommandsEvent;

/** /squad_debug: toggles the report of each recruit's squad movement changes to nearby players. */
public class SquadDebugCommand {

    public static void register(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.m_82127_("squad_debug").requires(s -> s.m_6761_(2))
            .executes(c -> ok(c.getSource(), "Squad debug: " + (VillageSquadManager.toggleDebug() ? "ON" : "OFF"))));
    }
}
