/*
 * Lists every village centre known on the caller's level. Claim centres and their owners come
 * first, in the order the claim data gives them. Each faction centre follows unless it lies near a
 * centre already listed, and it is tagged as having no claim.
 */
package com.example.villagerecruits.commands;

import static com.example.villagerecruits.commands.CommandUtil.*;

import com.example.villagerecruits.claim.VillageClaimIntegration;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.example.villagerecruits.network.VRQueries;
import com.mojang.brigadier.CommandDispatcher;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

/** /vrcenters: every village centre with its owner; claim centres first, then centres known only to a faction. */
public class VRCentersCommand {

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.m_82127_("vrcenters").requires(s -> s.m_6761_(2)).executes(c -> run(c.getSource())));
    }

    private static int run(CommandSourceStack src) {
        ServerLevel level = src.m_81372_();
        // The LinkedHashMap copy keeps claim centres first and in order, so faction centres can be
        // appended after them.
        Map<BlockPos, String> all = new LinkedHashMap<>(VillageClaimIntegration.getAllCentersWithFactions(level));
        for (VillageFaction f : VillageFactionManager.getAllFactions()) {
            for (BlockPos c : VillageFactionManager.getAllCentersOfFaction(f)) {
                // the same village when within 24 blocks of a listed centre, as on the /vr map
                if (c != null && all.keySet().stream().noneMatch(p -> {
                    // Only x and z count, so centres at different heights in one area merge. For
                    // example, dx 10 and dz 20 give 500, which merges when under DEDUP_DIST_SQ.
                    long dx = p.m_123341_() - c.m_123341_(), dz = p.m_123343_() - c.m_123343_();
                    return dx * dx + dz * dz < VRQueries.DEDUP_DIST_SQ;
                })) all.put(c, f.id + " (no claim)");
            }
        }
        if (all.isEmpty()) return fail(src, "No village centres.");
        ok(src, "Village centres: " + all.size() + "; village factions holding claims: "
            + VillageClaimIntegration.getAllVillageFactionIDs(level).size());
        all.forEach((c, id) -> ok(src, xyz(c) + "  " + id));
        return 1;
    }
}
