/*
 * Registers /vrstructure. For a player source it calls S2CStructureEditorData.send for that player
 * and returns 1; otherwise it returns 0 and sends nothing, the same shape as VrFactionCommand with
 * different data.
 */
package com.example.villagerecruits.commands;

import static com.example.villagerecruits.commands.CommandUtil.*;

import com.example.villagerecruits.network.S2CStructureEditorData;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.RegisterCommandsEvent;

/** /vrstructure: opens the structure-cost editor (operators). */
public class VrStructureCommand {

    public static void register(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.m_82127_("vrstructure").requires(s -> s.m_6761_(2))
            .executes(c -> run(c.getSource())));
    }

    private static int run(CommandSourceStack src) {
        ServerPlayer sp = asPlayer(src);
        if (sp == null) return 0;
        S2CStructureEditorData.send(sp);
        return 1;
    }
}
