/*
 * Starts an assault between two AI villages, both chosen by distance. The attacker is the nearest
 * valid attacker faction, and its centre nearest the caller is the starting point. The defender is
 * the enemy faction nearest that centre according to the recruits diplomacy manager, and the
 * target is the defender's centre nearest the attacker's centre. AssaultManager.launch is called
 * with its last flag false, and a false result is reported as a failure.
 */
package com.example.villagerecruits.commands;

import static com.example.villagerecruits.commands.CommandUtil.*;

import com.example.villagerecruits.diplomacy.AssaultManager;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.talhanation.recruits.FactionEvents;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.RegisterCommandsEvent;

/** /force_attack: the AI village nearest the caller attacks its nearest enemy village. */
public class ForceAttackCommand {

    public static void register(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.m_82127_("force_attack").requires(s -> s.m_6761_(2))
            .executes(c -> run(c.getSource())));
    }

    private static int run(CommandSourceStack src) {
        ServerPlayer sp = asPlayer(src); if (sp == null) return 0;
        ServerLevel level = sp.m_284548_();
        BlockPos at = sp.m_20183_();
        VillageFaction att = VillageFactionManager.getNearestValidAttackerFaction(level, at);
        if (att == null) return fail(src, "No AI village with living soldiers to attack from.");
        BlockPos attCenter = VillageFactionManager.getNearestCenterOfFaction(level, att, at);
        // The diplomacy manager may be null and the attacker may have no centre; either case gives
        // no defender, so this one failure reply also covers those two causes.
        VillageFaction def = FactionEvents.recruitsDiplomacyManager == null || attCenter == null ? null
            : VillageFactionManager.getNearestEnemyFaction(level, att.id, attCenter, FactionEvents.recruitsDiplomacyManager);
        if (def == null) return fail(src, att.id + " is at war with no other AI village.");
        // Measured from attCenter rather than from the caller, so the target is the defender's
        // centre closest to the attacking village.
        BlockPos defCenter = VillageFactionManager.getNearestCenterOfFaction(level, def, attCenter);
        if (!AssaultManager.launch(level, att, attCenter, def, defCenter, false)) {
            return fail(src, att.id + " cannot attack " + def.id + ": no spare soldiers, or another attacker holds the target.");
        }
        return ok(src, att.id + " attacks " + def.id + " at " + xyz(defCenter) + ".");
    }
}
