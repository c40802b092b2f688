/*
 * Runs an operator-only command that starts a production boost at one village centre. The command
 * picks the caller's nearest faction and that faction's centre closest to the caller. It refuses
 * when the source is not a player, there is no faction or centre, or the centre is already
 * boosted. Each refusal returns 0 or the fail result, so success is reported only after the boost
 * is started.
 */
package com.example.villagerecruits.commands;

import static com.example.villagerecruits.commands.CommandUtil.*;

import com.example.villagerecruits.economy.VillageBoostManager;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.RegisterCommandsEvent;

/** /vrboost: the production workers of the village nearest the caller work faster for five minutes. */
public class VRBoostCommand {

    /**
     * 6000 ticks is the boost length, and the reply divides by 20 to show it as 300 s.
     */
    private static final int TICKS = 6000;

    public static void register(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.m_82127_("vrboost").requires(s -> s.m_6761_(2))
            .executes(c -> run(c.getSource())));
    }

    private static int run(CommandSourceStack src) {
        ServerPlayer sp = asPlayer(src); if (sp == null) return 0;
        VillageFaction f = nearestFaction(src, sp); if (f == null) return 0;
        ServerLevel level = sp.m_284548_();
        BlockPos center = VillageFactionManager.getNearestCenterOfFaction(level, f, sp.m_20183_());
        if (center == null) return fail(src, f.id + " has no village centre to boost.");
        // An already boosted centre is refused before boost is called, so a second use does
        // nothing until the first boost lapses.
        if (VillageBoostManager.isBoosted(level, center)) return fail(src, "The village at " + xyz(center) + " is already boosted.");
        VillageBoostManager.boost(level, center, TICKS);
        return ok(src, "Production of " + f.id + "'s village at " + xyz(center) + " boosted for " + TICKS / 20 + " s.");
    }
}
