/*
 * Answers /vrtest with one line built from live state: the number of village factions, the claim
 * centres found in the source's level, the number of production sites, and that level's game time.
 */
package com.example.villagerecruits.commands;

import static com.example.villagerecruits.commands.CommandUtil.*;

import com.example.villagerecruits.claim.VillageClaimIntegration;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.example.villagerecruits.structures.production.VillageProductionManager;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.server.level.ServerLevel;
import net.minecraftforge.event.RegisterCommandsEvent;

/** /vrtest: one status line showing the add-on is loaded and what it holds. */
public class VRTestCommand {

    public static void register(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.m_82127_("vrtest").requires(s -> s.m_6761_(2)).executes(c -> run(c.getSource())));
    }

    private static int run(CommandSourceStack src) {
        // No player is looked up, so the reply needs only the source. The claim-centre count is
        // the only figure limited to this level, while the faction and site counts come from
        // static collections.
        ServerLevel level = src.m_81372_();
        return ok(src, "Village Recruits is running. Factions: " + VillageFactionManager.getAllFactions().size()
            + ", claim centres: " + VillageClaimIntegration.getAllCentersWithFactions(level).size()
            + ", production sites: " + VillageProductionManager.SITES.size() + ", game time: " + level.m_46467_());
    }
}
