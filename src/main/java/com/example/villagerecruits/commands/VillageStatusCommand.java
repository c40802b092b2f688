/*
 * Gives a player a report on their own faction's centre nearest to them. It covers the centre's
 * position and capital mark, the faction's centre count, the recruits at the centre (with those
 * loaded nearby and those pending), the villager population, the production sites tied to that
 * centre and the equipment tier. The stock listing comes last, and its result ends the command.
 */
package com.example.villagerecruits.commands;

import static com.example.villagerecruits.commands.CommandUtil.*;

import com.example.villagerecruits.economy.VillageEquipmentTiers;
import com.example.villagerecruits.economy.VillagePopulationLedger;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.example.villagerecruits.network.VRQueries;
import com.example.villagerecruits.structures.production.VillageProductionManager;

import java.util.stream.Collectors;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.RegisterCommandsEvent;

/** /village_status: the caller's nearest own village: centre, recruits, villagers, production, tier, stock. */
public class VillageStatusCommand {

    public static void register(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.m_82127_("village_status").executes(c -> run(c.getSource())));
    }

    private static int run(CommandSourceStack src) {
        ServerPlayer sp = asPlayer(src); if (sp == null) return 0;
        VillageFaction f = ownFaction(src, sp); if (f == null) return 0;
        ServerLevel level = sp.m_284548_();
        BlockPos c = VillageFactionManager.getNearestCenterOfFaction(level, f, sp.m_20183_());
        // The null check comes before centerKey, so the key below is only computed from a found
        // centre.
        if (c == null) return fail(src, "Your faction holds no village centre.");
        long key = VillageFaction.centerKey(c);
        // Sites are matched by centerKey, not by BlockPos equality, and those with no centre are
        // dropped first. Subtypes pass through String.valueOf, so a null subtype prints as 'null',
        // and the names are sorted for a stable order.
        String sites = VillageProductionManager.sitesOf(f.id).stream()
            .filter(s -> s.center != null && VillageFaction.centerKey(s.center) == key)
            .map(s -> String.valueOf(s.subtype).toLowerCase()).sorted().collect(Collectors.joining(", "));
        ok(src, "Village of " + f.id + " at " + xyz(c) + (c.equals(f.center) ? " (capital)" : "") + "; centres in all: "
            + VillageFactionManager.getAllCentersOfFaction(f).size());
        ok(src, "Recruits: " + VRQueries.countRecruitsAtCenter(level, f.id, c) + " (" + VRQueries.countLoadedRecruitsAtCenter(level, f.id, c)
            + " loaded nearby, " + f.getPendingRecruits(c) + " pending); villagers: " + VillagePopulationLedger.population(level, f, c));
        ok(src, "Production: " + (sites.isEmpty() ? "none" : sites) + "; equipment tier " + VillageEquipmentTiers.bestTierFor(f));
        return stock(src, level, f);
    }
}
