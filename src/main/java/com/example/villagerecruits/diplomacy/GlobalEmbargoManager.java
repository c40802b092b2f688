/*
 * Tracks two kinds of embargo. A player joins an in-memory set when they kill a villager that has
 * a team, if the player has no team or a different one; they stay there until reset. A faction's
 * embargo is worked out fresh on each call from its wars with the other AI village factions, with
 * no stored state.
 */
package com.example.villagerecruits.diplomacy;

import com.example.villagerecruits.entities.ai.FactionTargeting;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.scores.Team;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Embargoes every village keeps: against players who murdered a faction's villagers, and against
 * factions at war with at least half of the AI villages.
 */
@Mod.EventBusSubscriber(modid = "village_recruits")
public final class GlobalEmbargoManager {

    /** Players who killed another faction's villager (until the world unloads). */
    private static final Set<UUID> MURDERERS = new HashSet<>();

    private GlobalEmbargoManager() {}

    public static boolean isPlayerGloballyEmbargoed(UUID playerId) {
        return playerId != null && MURDERERS.contains(playerId);
    }

    public static boolean isFactionGloballyEmbargoed(String factionId) {
        if (factionId == null) return false;
        // Example for the test below: 2 wars out of 4 villages passes, 1 war out of 1 fails (fewer
        // than two), and 2 out of 5 fails because 4 < 5.
        int villages = 0, wars = 0;
        for (VillageFaction f : VillageFactionManager.getAllFactions()) {
            // The faction's own entry and non-AI factions are left out of both counts.
            if (f.id.equals(factionId) || !VillageFactionManager.isAiVillageFaction(f.id)) continue;
            villages++;
            if (FactionTargeting.atWar(factionId, f.id)) wars++;
        }
        return wars >= 2 && wars * 2 >= villages;
    }

    @SubscribeEvent
    public static void onVillagerDeath(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof Villager v) || v.m_9236_().m_5776_()) return;
        Team team = v.m_5647_();
        // Villagers without a team never mark their killer; a teamless player who kills a villager
        // on a team is always marked.
        if (team != null && event.getSource().m_7639_() instanceof Player p
                && (p.m_5647_() == null || !team.m_5758_().equals(p.m_5647_().m_5758_()))) {
            MURDERERS.add(p.m_20148_());
        }
    }

    public static void reset() {
        MURDERERS.clear();
    }
}
