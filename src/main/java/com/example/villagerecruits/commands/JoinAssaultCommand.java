/*
 * Resolves the caller's own faction and lets AssaultManager.join pick the running assault and move
 * the caller's nearby soldiers, returning the target position or null. join is also the body of
 * the defence command, which calls it with defend true. Only the reply wording depends on the flag
 * here; the flag itself is passed through to AssaultManager.
 */
package com.example.villagerecruits.commands;

import static com.example.villagerecruits.commands.CommandUtil.*;

import com.example.villagerecruits.diplomacy.AssaultManager;
import com.example.villagerecruits.faction.VillageFaction;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.RegisterCommandsEvent;

/** /join_assault: the caller and his soldiers nearby join his faction's nearest running assault. */
public class JoinAssaultCommand {

    public static void register(RegisterCommandsEvent event) {
        // Unlike the debug commands, this is registered without a requires filter, so any player
        // may run it.
        event.getDispatcher().register(Commands.m_82127_("join_assault").executes(c -> join(c.getSource(), false)));
    }

    /** Joins the nearest assault the caller's faction attacks with, or with defend defends against. */
    static int join(CommandSourceStack src, boolean defend) {
        ServerPlayer sp = asPlayer(src); if (sp == null) return 0;
        VillageFaction f = ownFaction(src, sp); if (f == null) return 0;
        BlockPos target = AssaultManager.join(sp, f.id, defend);
        // A null target means no assault was found to join; the failure text then depends on
        // defend.
        if (target == null) {
            return fail(src, defend ? "No village of your faction is under an attack you have not joined."
                : "Your faction runs no assault you have not joined.");
        }
        return ok(src, (defend ? "You joined the defence of " : "You joined the assault on ") + xyz(target)
            + "; your soldiers within 64 blocks march there.");
    }
}
