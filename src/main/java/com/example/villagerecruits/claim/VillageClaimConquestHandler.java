package com.example.villagerecruits.claim;

import com.example.villagerecruits.announce.VillageAnnouncer;
import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.data.VillageCenterOwnershipData;
import com.example.villagerecruits.diplomacy.AssaultRewardManager;
import com.example.villagerecruits.diplomacy.AttackLockManager;
import com.example.villagerecruits.faction.FactionSplitManager;
import com.example.villagerecruits.faction.VillageBannerPainter;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.example.villagerecruits.npcgroups.AttackGroupManager;
import com.example.villagerecruits.npcgroups.VillageNPCGroupManager;
import com.example.villagerecruits.npcgroups.VillageRecallManager;
import com.example.villagerecruits.structures.VillageSlots;
import com.example.villagerecruits.structures.cityplan.CityPlanManager;
import com.example.villagerecruits.structures.production.VillageProductionManager;
import com.talhanation.recruits.ClaimEvents;
import com.talhanation.recruits.SiegeEvent;
import com.talhanation.recruits.world.RecruitsClaim;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Bridges siege events to village factions. OLD_OWNERS is a static map held in memory by this
 * class and is not written to the save data here.
 */
@Mod.EventBusSubscriber(modid = "village_recruits", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class VillageClaimConquestHandler {
    // Mappa ChunkPos → oldOwner (salvata all'inizio dell'assedio)
    private static final Map<ChunkPos, String> OLD_OWNERS = new HashMap<>();

    // Stesso villaggio = stessa chunk
    private static boolean sameVillage(BlockPos a, BlockPos b) {
        if (a == null || b == null) return false;
        return (a.m_123341_() >> 4) == (b.m_123341_() >> 4)
                && (a.m_123343_() >> 4) == (b.m_123343_() >> 4);
    }

    /** True se centerPos corrisponde a uno dei centri della fazione ownerId
     *  o a un centro registrato in VillageCenterOwnershipData. */
    public static boolean isVillageClaim(ServerLevel level, String ownerId, BlockPos centerPos) {
        // An unknown faction still falls through to the ownership data check.
        VillageFaction faction = VillageFactionManager.getFaction(ownerId);
        if (faction != null) {
            for (BlockPos center : VillageFactionManager.getAllCentersOfFaction(faction)) {
                if (sameVillage(center, centerPos)) return true;
            }
        }
        // Fallback: centri registrati nei dati di proprieta'
        for (BlockPos c : VillageCenterOwnershipData
                .get(level).getAll().keySet()) {
            if (sameVillage(c, centerPos)) return true;
        }
        return false;
    }

    /** Registra l'oldOwner per un centro di claim. */
    public static void recordOldOwner(ChunkPos center, String oldOwner) {
        if (center != null && oldOwner != null) OLD_OWNERS.put(center, oldOwner);
    }

    // -------------------------------------------------
    // SIEGE START
    // -------------------------------------------------
    @SubscribeEvent
    public static void onSiegeStart(SiegeEvent.Start event) {

        RecruitsClaim claim = event.getClaim();
        if (claim == null) return;

        ChunkPos center = claim.getCenter();
        if (center == null) return;

        String oldOwner = claim.getOwnerFactionStringID();
        if (oldOwner == null) return;

        // Salviamo chi possedeva l'area
        OLD_OWNERS.put(center, oldOwner);

        // Blocca il centro con un token d'assedio e richiama i difensori al centro.
        BlockPos centerPos = new BlockPos(center.f_45578_ * 16 + 8, 64, center.f_45579_ * 16 + 8);
        AttackLockManager.lockIfFree(centerPos, "__siege__", event.getLevel().m_46467_());
        VillageRecallManager.recallToCenter(event.getLevel(), oldOwner, centerPos);

        if (VillageFactionManager.DEBUG) {
            System.out.println(
                    "[VR DEBUG] Siege START → salvo oldOwner="
                            + oldOwner
                            + " per center="
                            + center
            );
        }
    }

    // -------------------------------------------------
    // SIEGE TICK — finche' il presidio del villaggio ha membri vivi,
    // l'evento viene annullato.
    // -------------------------------------------------
    @SubscribeEvent
    public static void onSiegeTick(SiegeEvent.Tick event) {
        // The whole check is skipped unless the config requires clearing the garrison.
        if (!VRConfig.COMMON.SIEGE_REQUIRE_GARRISON_CLEARED.get()) return;
        RecruitsClaim claim = event.getClaim();
        ServerLevel level = event.getLevel();
        if (claim == null || level == null) return;
        ChunkPos center = claim.getCenter();
        if (center == null) return;
        String ownerId = claim.getOwnerFactionStringID();
        if (ownerId == null) return;
        BlockPos centerPos = new BlockPos(center.f_45578_ * 16 + 8, 64, center.f_45579_ * 16 + 8);
        // Only village claims are held back; other claims are not affected here.
        if (!isVillageClaim(level, ownerId, centerPos)) return;
        var garrison = VillageNPCGroupManager.findVillageGroupNear(level, ownerId, centerPos, 64.0);
        if (garrison != null) {
            // Cancels while at least one member is alive. If no garrison is found, the tick is
            // never cancelled.
            int alive = VillageNPCGroupManager.pruneAndCountMembers(level, garrison);
            if (alive > 0) event.setCanceled(true);
        }
    }

    // -------------------------------------------------
    // SIEGE END → sblocca il centro, sia in caso di successo che di fallimento
    // -------------------------------------------------
    @SubscribeEvent
    public static void onSiegeEnd(SiegeEvent.End event) {
        // Clears the lock on both success and failure.
        ChunkPos center = event.getClaim() != null ? event.getClaim().getCenter() : null;
        if (center == null) return;
        AttackLockManager.clear(
                new BlockPos(center.f_45578_ * 16 + 8, 64, center.f_45579_ * 16 + 8));
    }

    // -------------------------------------------------
    // CLAIM CONQUERED
    // -------------------------------------------------
    @SubscribeEvent
    public static void onClaimConquered(SiegeEvent.Success event) {

        RecruitsClaim claim = event.getClaim();
        ServerLevel level = event.getLevel();
        if (claim == null || level == null) return;

        ChunkPos center = claim.getCenter();
        if (center == null) return;

        // Vecchio owner salvato all'inizio dell'assalto
        String oldOwner = OLD_OWNERS.get(center);
        // Nuovo owner = chi ha vinto (deve essere già sul claim)
        String newOwner = claim.getOwnerFactionStringID();
        // Every early return drops the entry so a stale owner is not reused.
        if (oldOwner == null || newOwner == null) {
            OLD_OWNERS.remove(center);
            return;
        }

        if (VillageFactionManager.DEBUG) {
            System.out.println(
                    "[VR DEBUG] CONQUISTA EVENTO: " + oldOwner + " → " + newOwner + " su center " + center
            );
        }
        if (oldOwner.equals(newOwner)) {
            OLD_OWNERS.remove(center);
            return;
        }

        VillageFaction defeated = VillageFactionManager.getFaction(oldOwner);

        if (defeated == null) {
            OLD_OWNERS.remove(center);
            return;
        }

        // The winner may be created here if it did not exist yet.
        VillageFaction winner = VillageFactionManager.getOrCreate(newOwner);

        // =====================
        // MERGE LOGICO
        // =====================
        // La conquista trasferisce solo il centro conquistato; la fazione sconfitta
        // perde la capitale solo se il claim era il suo centro.
        BlockPos savedCapital = winner.center;
        // Computed before winner.center can change below.
        boolean defeatedCenterIsWinnerCapital = sameVillage(savedCapital, defeated.center);

        if (VillageFactionManager.DEBUG) {
            System.out.println(
                    "[VR DEBUG] Winner BEFORE → id=" + winner.id
                            + " center=" + winner.center
                            + " rootBed=" + winner.rootBed
                            + " additionalCenters=" + winner.additionalCenters.size()
                            + " recruits=" + winner.recruits.size()
            );
            System.out.println(
                    "[VR DEBUG] Defeated → id=" + defeated.id
                            + " center=" + defeated.center
                            + " rootBed=" + defeated.rootBed
                            + " additionalCenters=" + defeated.additionalCenters.size()
                            + " recruits=" + defeated.recruits.size()
            );
        }

        // Centro conquistato, ricavato dalla chunk del claim.
        BlockPos conqueredCenter = new BlockPos(center.f_45578_ * 16 + 8, 64, center.f_45579_ * 16 + 8);

        // Worked out before defeated.center is cleared.
        boolean lostCapital = sameVillage(defeated.center, conqueredCenter);
        if (winner.center == null) {
            // vincitore senza centro: il centro conquistato diventa la sua capitale
            winner.center = conqueredCenter;
        } else if (defeatedCenterIsWinnerCapital) {
            // Il centro della sconfitta coincide con la capitale del vincitore:
            // la capitale resta quella salvata e non figura tra i centri aggiuntivi.
            winner.center = savedCapital;
            winner.additionalCenters.removeIf(p -> sameVillage(p, savedCapital));
        } else if (!sameVillage(conqueredCenter, winner.center)
                && winner.additionalCenters.stream().noneMatch(p -> sameVillage(p, conqueredCenter))) {
            // Adds the centre only if it is neither the capital nor already listed, so no centre
            // appears twice.
            winner.additionalCenters.add(conqueredCenter);
        }

        // Once either side has roads, the winner keeps the flag.
        winner.roadsGenerated = winner.roadsGenerated || defeated.roadsGenerated;

        if (lostCapital) defeated.center = null;
        defeated.additionalCenters.removeIf(p -> sameVillage(p, conqueredCenter));

        // =====================
        // RECRUITS SAVED DATA
        // =====================
        // I membri del gruppo NPC vicino al centro conquistato passano al vincitore.
        var g = VillageNPCGroupManager.findVillageGroupNear(level, oldOwner, new BlockPos(center.f_45578_*16+8, 64, center.f_45579_*16+8), 64.0);
        // The member list is copied before the group is transferred.
        List<UUID> conqueredMembers = g != null ? new ArrayList<>(g.members) : new ArrayList<>();
        VillageNPCGroupManager.transferCenterGroup(
                level, oldOwner, newOwner, new BlockPos(center.f_45578_*16+8, 64, center.f_45579_*16+8));

        // Sposta i recruit trasferiti dalla lista della sconfitta a quella del vincitore.
        for (UUID u : conqueredMembers) {
            defeated.recruits.remove(u);
            winner.recruits.add(u);
        }

        // Trasferisce slot, piano urbano, proprieta' del centro e stendardo.
        VillageSlots.transferSlotsNearCenter(
                level, oldOwner, newOwner, conqueredCenter, 55);
        CityPlanManager.transferPlan(
                level, oldOwner, newOwner, conqueredCenter);
        VillageCenterOwnershipData.get(level)
                .setOwner(conqueredCenter, newOwner);
        VillageBannerPainter
                .paint(level, conqueredCenter, newOwner);

        // Trasferisci popolazione: worker / nobili / orfani, e siti di produzione.
        int civilians = VillageCivilianTransfer.transfer(level, oldOwner, newOwner, conqueredCenter);
        VillageProductionManager.transferSitesNearCenter(
                level, oldOwner, newOwner, conqueredCenter);

        // Split solo se la perdente ha perso la capitale e ha ancora altri centri.
        if (lostCapital && !defeated.additionalCenters.isEmpty()) {
            FactionSplitManager.onCapitalLost(level, defeated);
        }

        // Rimuove solo le fazioni rimaste vuote
        VillageFactionManager.cleanupEmptyFactions(level);

        ClaimEvents.recruitsClaimManager.broadcastClaimsToAll(level);
        System.out.println(
                "[VillageRecruits] Il villaggio " + oldOwner + " ha perso un centro a favore di " + newOwner +
                " → trasferiti centri e recruits (+" + civilians + " civili: worker/nobili/orfani), fazione rimossa solo se vuota."
        );
        VillageAnnouncer.announceConquest(level, oldOwner, newOwner, conqueredCenter);

        // Bonus di conquista solo per le fazioni villaggio
        if (newOwner.startsWith("village_")) {
            AttackGroupManager.onConquest(level, newOwner);
        }
        AttackLockManager.clear(conqueredCenter);
        AssaultRewardManager.onConquer(level, newOwner, conqueredCenter);

        // The entry is removed last, after every transfer has used it.
        OLD_OWNERS.remove(center);
    }
}
