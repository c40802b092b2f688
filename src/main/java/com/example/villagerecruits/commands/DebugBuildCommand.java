/*
 * Drives one worker build for the faction nearest the caller through the slot pipeline.
 * VillageSlots generates slots around that faction's centre nearest the caller and hands out a
 * free one, WorkerStructureProvider picks a structure that fits it, and VillageBuilderManager
 * starts the build without payment. Any step that yields null or false ends the command with a
 * failure reply and result 0. The slot is marked used only after the build has started, so every
 * refusal leaves it free for a later call.
 */
package com.example.villagerecruits.commands;

import static com.example.villagerecruits.commands.CommandUtil.*;

import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.example.villagerecruits.structures.VillageSlots;
import com.example.villagerecruits.structures.workers.VillageBuilderManager;
import com.example.villagerecruits.structures.workers.WorkerStructureProvider;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.RegisterCommandsEvent;

/** /debug_build: the nearest village starts a worker build on a free slot, without paying for it. */
public class DebugBuildCommand {

    public static void register(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.m_82127_("debug_build").requires(s -> s.m_6761_(2))
            .executes(c -> run(c.getSource())));
    }

    private static int run(CommandSourceStack src) {
        ServerPlayer sp = asPlayer(src); if (sp == null) return 0;
        VillageFaction f = nearestFaction(src, sp); if (f == null) return 0;
        ServerLevel level = sp.m_284548_();
        // Slots are generated before asking for a free one, because getFreeSlot is then looked up
        // by faction id alone.
        VillageSlots.generateSlots(level, f.id, VillageFactionManager.getNearestCenterOfFaction(level, f, sp.m_20183_()));
        BlockPos slot = VillageSlots.getFreeSlot(f.id);
        if (slot == null) return fail(src, f.id + " has no free building slot.");
        WorkerStructureProvider.Chosen chosen = WorkerStructureProvider.choose(level, slot);
        if (chosen == null) return fail(src, "No structure fits the slot at " + xyz(slot) + ".");
        // A false result returns here, before markUsed, so the slot is not consumed by a build
        // that never began.
        if (!VillageBuilderManager.debugForceBuild(level, f, slot, chosen)) {
            return fail(src, "Build not started: " + f.id + " already has a worksite, or " + chosen.key + " has no materials list.");
        }
        // The slot is marked only once debugForceBuild succeeded, so a later call cannot hand out
        // the same slot again.
        VillageSlots.markUsed(f.id, slot);
        return ok(src, f.id + " started building " + chosen.key + " at " + xyz(slot) + ".");
    }
}
