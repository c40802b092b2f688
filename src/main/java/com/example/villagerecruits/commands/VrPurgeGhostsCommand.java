/*
 * Finds village faction ids that have claims in this level but are unknown to
 * VillageFactionManager or to the Recruits faction manager. It then removes each claim in
 * RecruitsClaimSaveData owned by one of them and reports the count and the ids.
 */
package com.example.villagerecruits.commands;

import static com.example.villagerecruits.commands.CommandUtil.*;

import com.example.villagerecruits.claim.VillageClaimIntegration;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.talhanation.recruits.FactionEvents;
import com.talhanation.recruits.world.RecruitsClaim;
import com.talhanation.recruits.world.RecruitsClaimSaveData;

import java.util.ArrayList;
import java.util.Set;
import java.util.TreeSet;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.server.level.ServerLevel;
import net.minecraftforge.event.RegisterCommandsEvent;

/** /vrpurgeghosts: removes the claims of village factions that no longer exist here or in Recruits. */
public class VrPurgeGhostsCommand {

    public static void register(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.m_82127_("vrpurgeghosts").requires(s -> s.m_6761_(2))
            .executes(c -> run(c.getSource())));
    }

    private static int run(CommandSourceStack src) {
        ServerLevel level = src.m_81372_();
        // The TreeSet drops repeated ids and prints them sorted in the reply.
        Set<String> ghosts = new TreeSet<>();
        for (String id : VillageClaimIntegration.getAllVillageFactionIDs(level)) {
            // An id is a ghost if either manager lacks it; when the Recruits manager is null,
            // every listed id counts.
            if (VillageFactionManager.getFaction(id) == null || FactionEvents.recruitsFactionManager == null
                    || FactionEvents.recruitsFactionManager.getFactionByStringID(id) == null) ghosts.add(id);
        }
        if (ghosts.isEmpty()) return fail(src, "No ghost village claims.");
        int n = 0;
        // The loop walks a copy of getAllClaims, so removals made by removeClaim do not change the
        // collection being iterated.
        for (RecruitsClaim c : new ArrayList<>(RecruitsClaimSaveData.get(level.m_7654_().m_129783_()).getAllClaims())) {
            if (!ghosts.contains(c.getOwnerFactionStringID())) continue;
            VillageClaimIntegration.removeClaim(level, c); // also drops factions left empty
            n++;
        }
        return ok(src, "Removed " + n + " claims of ghost factions " + ghosts + ".");
    }
}
