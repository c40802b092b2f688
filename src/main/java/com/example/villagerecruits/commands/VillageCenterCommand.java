/*
 * Reports two things for the calling player. First comes the claim centre and owner faction id at
 * the block they stand on. Then, for the nearest faction, it gives the capital and its distance,
 * the centre closest to the player, and the centre getCenterFromClaim gives for the faction's id.
 */
package com.example.villagerecruits.commands;

import static com.example.villagerecruits.commands.CommandUtil.*;

import com.example.villagerecruits.claim.VillageClaimIntegration;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.RegisterCommandsEvent;

/** /village_center: the claim centre and owner where the caller stands, and the nearest faction's centres. */
public class VillageCenterCommand {

    public static void register(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.m_82127_("village_center").requires(s -> s.m_6761_(2))
            .executes(c -> run(c.getSource())));
    }

    private static int run(CommandSourceStack src) {
        ServerPlayer sp = asPlayer(src); if (sp == null) return 0;
        ServerLevel level = sp.m_284548_();
        BlockPos pos = sp.m_20183_();
        String owner = VillageClaimIntegration.getFactionIdAt(level, pos);
        // This line is sent before the nearest-faction lookup, so it still shows when that lookup
        // finds nothing and the command returns 0.
        ok(src, "Here: claim centre " + xyz(VillageClaimIntegration.getClaimCenterAt(level, pos))
            + ", owner " + (owner == null ? "none" : owner));
        VillageFaction f = nearestFaction(src, sp); if (f == null) return 0;
        // The distance is the square root of the squared distance, cast to int and so truncated: a
        // squared value of 2600 prints as 50 blocks.
        return ok(src, "Nearest faction " + f.id + ": capital " + xyz(f.center) + " (" + (int) Math.sqrt(f.center.m_123331_(pos))
            + " blocks), nearest centre " + xyz(VillageFactionManager.getNearestCenterOfFaction(level, f, pos))
            + ", first claim centre " + xyz(VillageClaimIntegration.getCenterFromClaim(level, f.id)));
    }
}
