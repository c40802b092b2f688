package com.example.villagerecruits.commands;

import net.minecraft.commands.Commands;
import net.minecraftforge.event.RegisterCommandsEvent;

/** /join_defense: the caller and his soldiers nearby join the defence of his faction's nearest attacked village. */
public class JoinDefenseCommand {

    public static void register(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.m_82127_("join_defense")
            .executes(c -> JoinAssaultCommand.join(c.getSource(), true)));
    }
}
