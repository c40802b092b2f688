package com.example.villagerecruits.commands;

import com.example.villagerecruits.structures.workers.VillageBuilderManager;

import net.minecraft.commands.Commands;
import net.minecraftforge.event.RegisterCommandsEvent;

/** /vrbuildturbo: the nearest village's builder works many times faster for the configured time. */
public class VRBuildTurboCommand {

    public static void register(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.m_82127_("vrbuildturbo").requires(s -> s.m_6761_(2))
            .executes(c -> VRBuildFastCommand.run(c.getSource(), VillageBuilderManager::turboNearest)));
    }
}
