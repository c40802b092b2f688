package com.example.villagerecruits.events;

import com.example.villagerecruits.claim.VillageClaimIntegration;
import com.example.villagerecruits.data.VillageFactionSaveData;
import com.example.villagerecruits.entities.ai.VillageDefendGoal;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.example.villagerecruits.npcgroups.EliteRecruitManager;
import com.example.villagerecruits.npcgroups.FollowTargetOrLeaderGoal;
import com.example.villagerecruits.npcgroups.LeaderEnhancementManager;
import com.example.villagerecruits.npcgroups.LeaderTargetForwarderGoal;
import com.example.villagerecruits.npcgroups.PatrolVillageGoal;
import com.example.villagerecruits.npcgroups.VillageNPCGroupManager;
import com.example.villagerecruits.structures.cityplan.CityPlanManager;
import com.talhanation.recruits.entities.AbstractRecruitEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.scores.PlayerTeam;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "village_recruits")
public class RecruitVillageEvents {

    private static void debugImportant(ServerLevel level, String msg) {
        if (!VillageFactionManager.DEBUG) return;
        String full = "[VR DEBUG] " + msg;
        System.out.println(full);
        for (Player p : level.m_6907_()) p.m_213846_(Component.m_237113_(full));
    }

    /** Capitale di una fazione giocatore: strade iniziali (una sola volta) + piano della città. */
    private static void bootstrapPlayerCapital(ServerLevel level, VillageFaction pf) {
        if (pf.roadsGenerated) return;
        VillageFactionManager.layStartingRoadsIfNewVillage(level, pf, pf.center);
        pf.roadsGenerated = true;
        CityPlanManager.ensurePlan(level, pf);
    }

    @SubscribeEvent
    public static void onRecruitSpawn(EntityJoinLevelEvent event) {
        if (!(event.getEntity() instanceof AbstractRecruitEntity recruit)) return;
        if (event.getLevel().m_5776_()) return;
        if (VillageNPCGroupManager.isNonSoldierRecruit(recruit)) return;

        ServerLevel level = (ServerLevel) event.getLevel();
        if (VillageFactionSaveData.get(level).deletedRecruits.remove(recruit.m_20148_())) {
            recruit.m_146870_();
            event.setCanceled(true);
            VillageFactionSaveData.get(level).m_77762_();
            return;
        }

        // Hard block: no village system in disabled dimensions.
        if (!VillageFactionManager.isVillageDimensionAllowed(level)) return;

        // 1) Pre-owned recruits: ignore
        if (recruit.getIsOwned()) return;
        if (recruit.getOwnerUUID() != null) return;

        // ✅ Monsters (nemici): non devono mai diventare di fazione villaggio
        if (recruit.getPersistentData().m_128471_("VR_Attacker")) return;

        // 2) Recruits already in a group: ignore
        if (recruit.getGroupUUID().isPresent()) return;

        // 2bis) Recruit already on the team of a known faction: ignore
        {
            PlayerTeam existingTeam = level.m_6188_().m_83500_(recruit.m_6302_());
            if (existingTeam != null && VillageFactionManager.getFaction(existingTeam.m_5758_()) != null) return;
        }

        // ✅ 3) Possibly promote to Elite on spawn
        EliteRecruitManager.maybeMakeElite(level, recruit);

        BlockPos spawnPos = recruit.m_20183_();

        // 3.1) Trust existing faction claim IDs
        String claimFaction = VillageClaimIntegration.getFactionIdAt(level, spawnPos);
        boolean claimKnown = (claimFaction != null);

        // If this recruit spawns inside a player-owned (manual) claim, it must NEVER join/create
        // a natural village faction. Register it directly in the player's faction.
        if (claimKnown && !claimFaction.startsWith("village_")) {
            if (recruit.getIsOwned() || recruit.getOwnerUUID() != null) return;
            if (recruit.getGroupUUID().isPresent()) return;
            recruit.getPersistentData().m_128359_("VillageFactionID", claimFaction);
            PlayerTeam playerTeam = level.m_6188_().m_83489_(claimFaction);
            if (playerTeam != null) level.m_6188_().m_6546_(recruit.m_6302_(), playerTeam);
            VillageFaction pf = VillageFactionManager.getOrCreate(claimFaction);
            // Sync the faction's centers from its claims.
            VillageFactionManager.syncCentersFromClaims(level, pf);
            BlockPos pfLocalBlock = VillageFactionManager.findNearestRecruitBlock(level, spawnPos, 64);
            if (pfLocalBlock != null) {
                if (pf.center == null) {
                    // First local block = capital; additional blocks within the same claim are settlements
                    pf.center = pfLocalBlock;
                    pf.centerLocked = true;
                    bootstrapPlayerCapital(level, pf);
                } else if (!VillageFactionManager.isKnownCenterOfFaction(pf, pfLocalBlock)) {
                    pf.additionalCenters.add(pfLocalBlock);
                    // new settlement ⇒ lay its starting roads right away
                    VillageFactionManager.layStartingRoadsIfNewVillage(level, pf, pfLocalBlock);
                }
            } else if (pf.center == null) {
                BlockPos claimCenter = VillageClaimIntegration.getClaimCenterAt(level, spawnPos);
                if (claimCenter != null) {
                    pf.center = claimCenter;
                    pf.centerLocked = true;
                    bootstrapPlayerCapital(level, pf);
                }
            }
            pf.addRecruit(recruit.m_20148_());
            BlockPos pfCenter = VillageFactionManager.getNearestCenterOfFaction(level, pf, spawnPos);
            if (pfCenter != null) {
                VillageNPCGroupManager.NPCGroup pfGroup = VillageNPCGroupManager.getOrCreate(level, claimFaction, pfCenter);
                if (pfGroup != null) {
                    pfGroup.members.add(recruit.m_20148_());
                    if (pfGroup.leader == null && !EliteRecruitManager.isElite(recruit)) {
                        pfGroup.leader = recruit.m_20148_();
                        try { LeaderEnhancementManager.onLeaderPromoted(level, recruit); } catch (Throwable ignored) {}
                    }
                    VillageNPCGroupManager.ensureGoals(level, recruit, claimFaction);
                }
            }
            VillageFactionSaveData.get(level).m_77762_();
            debugImportant(level, "Recruit in claim player " + claimFaction + " → centro+gruppo creati subito (nessuna costruzione)");
            return;
        }

        String factionID;
        VillageFaction faction;

        if (claimKnown) {
            // Village claim: the recruit joins the claiming village faction
            if (recruit.getIsOwned() || recruit.getOwnerUUID() != null) return;

            factionID = claimFaction;
            faction = VillageFactionManager.getOrCreate(factionID);
        } else {
            // Only allow a new village when near a recruit block.
            if (recruit.getIsOwned() || recruit.getOwnerUUID() != null) return;
            BlockPos nearestBlock = VillageFactionManager.findNearestRecruitBlock(level, spawnPos, 64);
            if (nearestBlock == null) return;

            // Always allow joining an existing faction near its block.
            factionID = VillageFactionManager.getFactionIdForRecruitBlock(level, nearestBlock);
            if (factionID == null) {
                // No faction for this block yet: derive a new id from its position.
                factionID = "village_" + nearestBlock.m_123341_() + "_" + nearestBlock.m_123342_() + "_" + nearestBlock.m_123343_();
            }

            faction = VillageFactionManager.getOrCreate(factionID);
        }

        // persistent tag
        recruit.getPersistentData().m_128359_("VillageFactionID", factionID);

        // Centro non ancora bloccato: recruit block più vicino entro 64, altrimenti la posizione di spawn
        if (!faction.centerLocked) {
            BlockPos centerBlock = VillageFactionManager.findNearestRecruitBlock(level, spawnPos, 64);
            faction.center = centerBlock != null ? centerBlock : spawnPos;
            faction.centerLocked = true;
            debugImportant(level, "Centro villaggio creato per " + factionID + " a " + faction.center);
        }

        // If the recruit spawns near another block (not the village center), treat it as another settlement
        BlockPos spawnBlock = VillageFactionManager.findNearestRecruitBlock(level, spawnPos, 4);
        if (spawnBlock != null && faction.center != null && !spawnBlock.equals(faction.center)
                && !faction.additionalCenters.contains(spawnBlock)) {
            faction.additionalCenters.add(spawnBlock);
            VillageFactionSaveData.get(level).m_77762_();
            debugImportant(level, "Centro aggiuntivo registrato per " + factionID + " @ " + spawnBlock);
        }

        // assegna team con recruit
        VillageFactionManager.ensureFactionExists(level, factionID, faction.center);
        PlayerTeam team = level.m_6188_().m_83489_(factionID);
        if (team != null) level.m_6188_().m_6546_(recruit.m_6302_(), team);

        // register recruit in faction
        VillageFactionManager.addRecruit(factionID, recruit.m_20148_(), level, spawnPos);

        // 5) Crea subito il gruppo NPC del centro entro il raggio
        BlockPos groupCenter = VillageFactionManager.getNearestCenterOfFaction(level, faction, spawnPos);
        if (groupCenter == null) groupCenter = faction.center; // fallback: il primo centro
        if (groupCenter == null) return; // defensive
        VillageNPCGroupManager.addMember(level, factionID, groupCenter, recruit.m_20148_());
        VillageNPCGroupManager.NPCGroup group = VillageNPCGroupManager.getOrCreate(level, factionID, groupCenter);
        if (group == null) return;

        // 6) Assegna goal: leader (pattuglia) o member (follow leader)
        boolean isLeader = group.leader != null && group.leader.equals(recruit.m_20148_());

        // Difesa del centro (tutti rispondono)
        recruit.f_21345_.m_25352_(2, new VillageDefendGoal(recruit, factionID, 24.0));

        if (isLeader) {
            // Leader: patrol center + inoltro target
            recruit.f_21345_.m_25352_(1, new PatrolVillageGoal(recruit, factionID));
            recruit.f_21346_.m_25352_(0, new LeaderTargetForwarderGoal(recruit, factionID));
            debugImportant(level, "Leader NPC creato: " + recruit.m_20148_() + " per " + factionID);
        } else {
            // Member: follow leader or center
            recruit.f_21345_.m_25352_(2, new FollowTargetOrLeaderGoal(recruit, factionID));
        }

        // 7) Ensure village claim around center
        VillageClaimIntegration.ensureVillageClaim(level, faction);
    }

    // ✅ Prevent drops for Elite and leader recruits
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onRecruitDrops(LivingDropsEvent event) {
        if (!(event.getEntity() instanceof AbstractRecruitEntity recruit)) return;

        boolean isElite = recruit.getPersistentData().m_128471_("VR_Elite");
        boolean isLeader = recruit.getPersistentData().m_128471_("VR_VillageLeader");
        if (!isElite && !isLeader) return;

        event.getDrops().clear();
        event.setCanceled(true);
    }

    /**
     * NPC leader ed elite:
     * regola richiesta: NON devono droppare gear.
     *
     * Implementazione robusta: su LivingDeathEvent (prima della creazione dei drop)
     * svuoto armi/armature equipaggiate e l'inventario, così non può nascere loot.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onLeaderElitePreventGearDrop(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof AbstractRecruitEntity recruit)) return;
        if (recruit.m_9236_().m_5776_()) return;

        boolean isElite = recruit.getPersistentData().m_128471_("VR_Elite");
        boolean isLeader = recruit.getPersistentData().m_128471_("VR_VillageLeader");
        if (!isElite && !isLeader) return;

        // Clear inventory
        recruit.getInventory().m_6211_();

        // Clear equipped slots (weapon, offhand, armor)
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack stack = recruit.m_6844_(slot);
            if (!stack.m_41619_()) {
                recruit.m_8061_(slot, ItemStack.f_41583_);
            }
        }
    }

    @SubscribeEvent
    public static void onRecruitDeath(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof AbstractRecruitEntity recruit)) return;
        if (event.getEntity().m_9236_().m_5776_()) return;

        ServerLevel level = (ServerLevel) recruit.m_9236_();

        // Group recruits are not part of village spawn system
        if (recruit.getGroupUUID().isPresent()) return;

        // ✅ ANTI-DUPLICATO: se muore durante la fase di “attack/controlled removal”,
        // NON devo aggiornare stats fazione nella death, perché rimuoverò il soldato subito dopo.
        if (recruit.getPersistentData().m_128471_("VR_InAttack")) return;

        String factionID = recruit.getPersistentData().m_128461_("VillageFactionID");
        if (factionID == null || factionID.isEmpty()) return;

        VillageFactionManager.removeRecruit(factionID, recruit.m_20148_(), level);

        VillageFaction faction = VillageFactionManager.getFaction(factionID);
        if (faction == null) return;

        VillageNPCGroupManager.NPCGroup group = VillageNPCGroupManager.findGroupByMemberPublic(level, factionID, recruit.m_20148_());
        if (group == null) return;

        BlockPos groupCenter = group.patrolCenter;
        VillageNPCGroupManager.removeMember(level, factionID, groupCenter, recruit.m_20148_());

        // Leader corrente del gruppo dopo la rimozione
        if (group.leader != null) {
            debugImportant(level, "Nuovo leader NPC per " + factionID + ": " + group.leader);
        }

        // Rimuovi gruppo solo se leader assente e squadra vuota
        if (group.leader == null && group.members.isEmpty() && groupCenter != null) {
            VillageNPCGroupManager.removeGroup(level, factionID, groupCenter);
            debugImportant(level, "Gruppo NPC eliminato per " + factionID + " @ " + groupCenter);
        }
    }

    @SubscribeEvent
    public static void onRecruitRemoved(EntityLeaveLevelEvent event) {
        if (event.getLevel().m_5776_()) return;
        if (!(event.getEntity() instanceof AbstractRecruitEntity recruit)) return;

        // Ignora unload chunk per evitare cancellazioni spurie su entità già salvate
        Entity.RemovalReason reason = recruit.m_146911_();
        if (reason == null) return;
        if (reason == Entity.RemovalReason.UNLOADED_TO_CHUNK || reason == Entity.RemovalReason.UNLOADED_WITH_PLAYER) return;

        VillageNPCGroupManager.removeFromAllGroups((ServerLevel) event.getLevel(), recruit.m_20148_());
    }
}
