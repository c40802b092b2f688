/*
 * Registers an operator-only command that flips the shared VillageFactionManager.DEBUG flag. The
 * flag is flipped inside the reply expression, so the message names the state now in force.
 */
package com.example.villagerecruits.commands;

import static com.example.villagerecruits.commands.CommandUtil.*;

import com.example.villagerecruits.faction.VillageFactionManager;

import net.minecraft.commands.Commands;
import net.minecraftforge.event.RegisterCommandsEvent;

/** /debug_recruit: toggles the [VR DEBUG] reports on recruit classification, sieges and conquests. */
public class DebugRecruitCommand {

    public static void register(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.m_82127_("debug_recruit").requires(s -> s.m_6761_(2))
            .executes(c -> ok(c.getSource(), "Recruit debug: "
                + ((VillageFactionManager.DEBUG = !VillageFactionManager.DEBUG) ? "ON" : "OFF"))));
    }
}
