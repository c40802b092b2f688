/*
 * Reports on the centre of the nearest faction that lies closest to the calling player: how many
 * plots of its city plan are built, how many connector roads are laid, whether city building is
 * on, and the faction's best equipment tier against max_equipment_tier. It registers on a
 * CommandDispatcher passed in, not through RegisterCommandsEvent like its neighbours.
 */
package com.example.villagerecruits.commands;

import static com.example.villagerecruits.commands.CommandUtil.*;

import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.economy.VillageEquipmentTiers;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.example.villagerecruits.structures.cityplan.CityPlan;
import com.example.villagerecruits.structures.cityplan.CityPlanManager;
import com.example.villagerecruits.structures.workers.PlayerBuildConsent;
import com.mojang.brigadier.CommandDispatcher;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/** /village_evolution: city-plan progress and equipment tier of the village nearest the caller. */
public class VillageEvolutionCommand {

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.m_82127_("village_evolution").requires(s -> s.m_6761_(2))
            .executes(c -> run(c.getSource())));
    }

    private static int run(CommandSourceStack src) {
        ServerPlayer sp = asPlayer(src); if (sp == null) return 0;
        VillageFaction f = nearestFaction(src, sp); if (f == null) return 0;
        ServerLevel level = sp.m_284548_();
        BlockPos c = VillageFactionManager.getNearestCenterOfFaction(level, f, sp.m_20183_());
        // Plans are loaded for this level before getByCenter is asked; when no plan exists for the
        // centre, the text stays 'no city plan'.
        CityPlanManager.ensureLoaded(level);
        CityPlan plan = CityPlanManager.getByCenter(c);
        String city = "no city plan";
        if (plan != null) {
            // Built plots and laid roads are counted separately over the same plot list, so 3
            // built of 5 with 4 roads prints '3/5 plots built, 4 connector roads laid'.
            long built = plan.plots.stream().filter(p -> p.built).count();
            long roads = plan.plots.stream().filter(p -> p.roadBuilt).count();
            city = built + "/" + plan.plots.size() + " plots built, " + roads + " connector roads laid";
        }
        // 'on' needs both autoBuildsCity and PlayerBuildConsent for this centre.
        return ok(src, "Village of " + f.id + " at " + xyz(c) + ": " + city + " (city building "
            + (VillageFactionManager.autoBuildsCity(f) && PlayerBuildConsent.allowsBuilding(level, f, c) ? "on" : "off") + "); equipment tier "
            + VillageEquipmentTiers.bestTierFor(f) + "/" + VRConfig.COMMON.MAX_TIER.get());
    }
}
