/*
 * Registers /vrfaction. For a player source it calls S2CFactionEditorData.send for that player and
 * returns 1; any source that asPlayer turns to null returns 0 with nothing sent.
 */
package com.example.villagerecruits.commands;

import static com.example.villagerecruits.commands.CommandUtil.*;

import com.example.villagerecruits.network.S2CFactionEditorData;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.RegisterCommandsEvent;

/** /vrfaction: opens the faction editor (operators). */
public class VrFactionCommand {

    public static void register(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.m_82127_("vrfaction").requires(s -> s.m_6761_(2))
            .executes(c -> run(c.getSource())));
    }

    private static int run(CommandSourceStack src) {
        ServerPlayer sp = asPlayer(src);
        if (sp == null) return 0;
        // No faction is chosen here; the send gets only the player.
        S2CFactionEditorData.send(sp);
        return 1;
    }
}
