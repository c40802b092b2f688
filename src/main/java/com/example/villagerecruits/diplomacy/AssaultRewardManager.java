/*
 * Rewards the faction that takes a village centre. It credits the winner's expansion points, then
 * walks the server's player list. Each player on the winning team and close to the conquered
 * centre gets a stack of emeralds and a chat notice. Nothing happens when the winner is unknown or
 * no centre is given.
 */
package com.example.villagerecruits.diplomacy;

import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.data.VillageFactionSaveData;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/** Spoils of a conquest: expansion funds for the winning faction, emeralds for its players at the scene. */
public final class AssaultRewardManager {

    private static final double SPOILS_RADIUS = 96;
    private static final int EMERALDS = 8;

    private AssaultRewardManager() {}

    public static void onConquer(ServerLevel level, String newOwner, BlockPos conqueredCenter) {
        VillageFaction winner = VillageFactionManager.getFaction(newOwner);
        // Example for the credit below: an expansion cost of 10 yields 2 points, and any cost
        // under 4 still yields 1 because of Math.max.
        if (winner == null || conqueredCenter == null) return;
        // A quarter of a new settlement's cost.
        winner.expansionPoints += Math.max(1, VRConfig.COMMON.EXPANSION_COST.get() / 4);
        // The same save-data call VillageConstructionSpend.markDirty makes after changing faction
        // points.
        VillageFactionSaveData.get(level).m_77762_();
        for (ServerPlayer sp : level.m_7654_().m_6846_().m_11314_()) {
            // Only players in this level whose team's string id equals the winning faction id
            // qualify; players with no team are skipped.
            if (sp.m_9236_() != level || sp.m_5647_() == null || !newOwner.equals(sp.m_5647_().m_5758_())) continue;
            double dx = sp.m_20185_() - conqueredCenter.m_123341_(), dz = sp.m_20189_() - conqueredCenter.m_123343_();
            // X and Z only, so height is ignored; comparing squares against 96*96 = 9216 avoids a
            // square root.
            if (dx * dx + dz * dz > SPOILS_RADIUS * SPOILS_RADIUS) continue;
            ItemStack spoils = new ItemStack(Items.f_42616_, EMERALDS);
            if (!sp.m_150109_().m_36054_(spoils)) sp.m_36176_(spoils, false);
            sp.m_213846_(Component.m_237113_("[War] ").m_130940_(ChatFormatting.GOLD)
                    .m_7220_(Component.m_237113_("Your share of the spoils: " + EMERALDS + " emeralds.")
                            .m_130940_(ChatFormatting.YELLOW)));
        }
    }
}
