/*
 * Enforces faction rules when a player right-clicks a living entity on the server. Group-leader
 * recruits open a menu only for players on the leader's team. Other recruits are blocked unless
 * the player owns their group or shares their team. Villagers on another team are blocked, and a
 * global-embargo message takes priority over the usual one. A faction is a scoreboard team name
 * (m_5647_ then m_5758_), and a null team means no faction.
 */
package com.example.villagerecruits.diplomacy;

import com.example.villagerecruits.npcgroups.VillageNPCGroupManager;
import com.talhanation.recruits.entities.AbstractRecruitEntity;
import com.talhanation.recruits.world.RecruitsGroup;
import com.talhanation.recruits.world.RecruitsGroupsSaveData;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.scores.Team;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Intercept villager interactions and recruit interactions according to diplomacy rules. */
@Mod.EventBusSubscriber(modid = "village_recruits")
public class EmbargoEventHandler {

    @SubscribeEvent
    public static void onVillagerInteract(PlayerInteractEvent.EntityInteract event) {
        Player playerEntity = event.getEntity();

        // Only server players are checked, so the event passes through unchanged for client-side
        // players.
        if (!(playerEntity instanceof ServerPlayer player)) return;

        Entity target = event.getTarget();
        if (!(target instanceof LivingEntity living)) return;

        Team playerTeam = player.m_5647_();
        String playerFactionId = playerTeam != null ? playerTeam.m_5758_() : null;

        // The recruit branch always returns, so a recruit never reaches the villager rules below.
        if (living instanceof AbstractRecruitEntity recruit) {
            ServerLevel level = (ServerLevel) recruit.m_9236_();
            if (VillageNPCGroupManager.isLeader(level, recruit)) {
                // The event is cancelled before the faction check, so even same-team players never
                // get the default interaction. A leader with no team turns everyone away, because
                // null never matches.
                event.setCanceled(true);
                String leaderFactionId = recruit.m_5647_() != null ? recruit.m_5647_().m_5758_() : null;
                if (leaderFactionId != null && leaderFactionId.equals(playerFactionId)) {
                    LeaderInteractionManager.openMenu(player, recruit);
                } else {
                    player.m_5661_(Component.m_237113_("§cYou can't interact with group leaders."), true);
                }
                return;
            }
            // The m_7500_ bypass comes after the leader check, so it only covers ordinary
            // recruits.
            if (player.m_7500_()) return;

            Optional<UUID> optGroup = recruit.getGroupUUID();
            if (optGroup.isPresent()) {
                UUID groupId = optGroup.get();
                RecruitsGroupsSaveData data = RecruitsGroupsSaveData.get(level);
                UUID resolved = groupId;
                // Follows chained redirects to the final group id. For example, A→B and B→C
                // resolve A to C.
                while (data.getRedirects().containsKey(resolved)) {
                    resolved = data.getRedirects().get(resolved);
                }
                RecruitsGroup found = null;
                for (RecruitsGroup g : data.getAllGroups()) {
                    if (g.getUUID().equals(resolved)) { found = g; break; }
                }
                // The owner of the resolved group is allowed whatever their team. If no group
                // matches, the team check below decides.
                if (found != null && found.getPlayerUUID().equals(player.m_20148_())) return;
            }

            String recruitFactionId = null;
            Team team = recruit.m_5647_();
            if (team != null) recruitFactionId = team.m_5758_();
            // A recruit with no team is open to everyone. A player with no team is blocked from
            // every recruit that has one.
            if (recruitFactionId != null && (playerFactionId == null || !playerFactionId.equals(recruitFactionId))) {
                event.setCanceled(true);
                player.m_5661_(Component.m_237113_("§cYou cannot interact with recruits from other factions."), true);
            }
            return;
        }

        if (living instanceof Villager villager) {
            String villagerFactionId = null;
            Team team = villager.m_5647_();
            if (team != null) villagerFactionId = team.m_5758_();

            // Villagers with no team can be traded with by anyone.
            if (villagerFactionId == null) return;
            if (playerFactionId != null && playerFactionId.equals(villagerFactionId)) return;

            // Global Embargoes
            if (GlobalEmbargoManager.isPlayerGloballyEmbargoed(player.m_20148_())) {
                event.setCanceled(true);
                player.m_5661_(Component.m_237113_("§cYou are under a global embargo."), true);
                return;
            }
            if (GlobalEmbargoManager.isFactionGloballyEmbargoed(playerFactionId)) {
                event.setCanceled(true);
                player.m_5661_(Component.m_237113_("§cYour faction is under a global embargo."), true);
                return;
            }

            // dont allow trading with other factions

            event.setCanceled(true);
            // Every villager on another team is blocked here even without an embargo. The two
            // embargo checks above only change which message the player sees.
            player.m_5661_(Component.m_237113_("§cYou cannot trade with villages from other factions."), true);
        }
    }
}
