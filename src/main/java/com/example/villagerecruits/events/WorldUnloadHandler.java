/*
 * Clears the runtime state that the mod's static managers hold whenever a server level unloads.
 * One static handler on the Forge event bus receives LevelEvent.Unload and ignores levels that are
 * not server levels. It then calls reset or clearAll on each subsystem, in grouped blocks: NPC
 * groups, building and roads, protection, production, conscription, faction hints, expansion and
 * combat tracking, diplomacy, and wand selections. Only the NPC group manager is given the level.
 * Every other call clears its state wholesale, with no filtering by level.
 */
package com.example.villagerecruits.events;

import com.example.villagerecruits.announce.VillageEnemyAlert;
import com.example.villagerecruits.assessment.FactionAssessmentManager;
import com.example.villagerecruits.claim.StuckSiegeRescue;
import com.example.villagerecruits.diplomacy.LeaderInteractionManager;
import com.example.villagerecruits.diplomacy.PlayerDiplomacyConsent;
import com.example.villagerecruits.diplomacy.PlayerDiplomacyInitiator;
import com.example.villagerecruits.diplomacy.VRDiplomacy;
import com.example.villagerecruits.diplomacy.VillageAutoAttack;
import com.example.villagerecruits.diplomacy.VillageAutoDiplomacy;
import com.example.villagerecruits.diplomacy.VillageAutoTrade;
import com.example.villagerecruits.diplomacy.VillageAutoTroopMovement;
import com.example.villagerecruits.diplomacy.WartimePeaceLock;
import com.example.villagerecruits.economy.VillageConscriptionManager;
import com.example.villagerecruits.economy.VillagePopulationLedger;
import com.example.villagerecruits.economy.materials.VillagePhysicalStock;
import com.example.villagerecruits.economy.merchant.MerchantData;
import com.example.villagerecruits.entities.ai.PlayerHostilityTracker;
import com.example.villagerecruits.expansion.VillageExpansionManager;
import com.example.villagerecruits.expansion.VillageSiteSpacing;
import com.example.villagerecruits.faction.VillageJoinHint;
import com.example.villagerecruits.npcgroups.VillageNPCGroupManager;
import com.example.villagerecruits.npcgroups.VillageRecruitGroupQueue;
import com.example.villagerecruits.profiler.VillageLoadTracker;
import com.example.villagerecruits.rebellion.PlayerRebellionManager;
import com.example.villagerecruits.rebellion.VillageRebellionManager;
import com.example.villagerecruits.special.SpecialFactionManager;
import com.example.villagerecruits.structures.BuildStructureScheduler;
import com.example.villagerecruits.structures.DoorwayClearance;
import com.example.villagerecruits.structures.RoadGenScheduler;
import com.example.villagerecruits.structures.RoadGround;
import com.example.villagerecruits.structures.RoadPlacer;
import com.example.villagerecruits.structures.RoadScheduler;
import com.example.villagerecruits.structures.RoadTaskAsync;
import com.example.villagerecruits.structures.TowerFootprint;
import com.example.villagerecruits.structures.VillageAutoBuilder;
import com.example.villagerecruits.structures.VillageFireProtection;
import com.example.villagerecruits.structures.VillageSlotQueue;
import com.example.villagerecruits.structures.VillageSlots;
import com.example.villagerecruits.structures.cityplan.CityPlanManager;
import com.example.villagerecruits.structures.ingame.StructureSelection;
import com.example.villagerecruits.structures.production.FarmerBreadDelivery;
import com.example.villagerecruits.structures.production.VillageProductionManager;
import com.example.villagerecruits.structures.repair.VillageRepairManager;
import com.example.villagerecruits.structures.workers.VillageBuilderManager;
import com.example.villagerecruits.util.RecruitCombatActivity;
import com.example.villagerecruits.world.RemoteTowerActivation;

import net.minecraft.server.level.ServerLevel;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * GESTIONE COORDINATA del cleanup del mondo.
 * <p>
 * Tutti i reset allo scaricamento di un livello server sono qui,
 * ordine chiaro, un solo intercept.
 */
@Mod.EventBusSubscriber
public class WorldUnloadHandler {

    /**
     * The class-level subscriber annotation registers this method automatically, which is why it
     * is static. Forge raises this event once for each level being unloaded, so with several
     * levels loaded the whole reset sequence runs once per level.
     */
    @SubscribeEvent
    public static void onWorldUnload(LevelEvent.Unload event) {
        // Client levels also raise Unload, and returning here keeps a client-side unload from
        // wiping server state. The pattern also binds the level for the one reset below that needs
        // it.
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        // This goes to standard output rather than a logger, and it prints on every server level
        // unload.
        System.out.println("[VR DEBUG] World unload → reset totale sistemi");

        // ── NPC groups + code ──
        VillageNPCGroupManager.reset(level);
        // Unlike the group manager above, the recruit queue is reset without a level, so it is
        // emptied for all levels at once.
        VillageRecruitGroupQueue.reset();

        // ── Build & scheduling ──
        BuildStructureScheduler.reset();
        RoadGenScheduler.reset();
        RoadScheduler.reset();
        RoadPlacer.reset();
        RoadTaskAsync.reset();
        VillageAutoBuilder.reset();
        VillageSlots.reset();
        VillageSlotQueue.reset();

        CityPlanManager.reset();

        // ── Protezioni & strade ──
        VillageFireProtection.reset();
        DoorwayClearance.reset();
        RoadGround.reset();

        // ── Produzione ──
        VillageProductionManager.reset();
        FarmerBreadDelivery.reset();
        VillageBuilderManager.reset();
        VillageRepairManager.reset();

        // ── Conscrizione & military ──
        VillageConscriptionManager.reset();
        VillageEnemyAlert.reset();
        VillagePopulationLedger.reset();

        // ── Faction assignment ──
        VillageJoinHint.reset();

        // ── Expansion ──
        VillageExpansionManager.reset();
        VillageSiteSpacing.reset();
        RemoteTowerActivation.reset();
        VillageRebellionManager.reset();
        PlayerRebellionManager.reset();
        TowerFootprint.reset();
        StuckSiegeRescue.reset();
        RecruitCombatActivity.reset();
        PlayerHostilityTracker.reset();
        FactionAssessmentManager.reset();
        VillagePhysicalStock.reset();
        MerchantData.reset();
        // The special faction manager gets no reset call here; instead armNext is called with
        // null.
        SpecialFactionManager.armNext(null);
        // WorkerCombatEvacuation has no import, so it resolves from this handler's own package.
        WorkerCombatEvacuation.reset();
        VillageLoadTracker.reset();

        // ── DIPLOMAZIA: azzera TUTTE le transient legate al mondo ──
        WartimePeaceLock.clearAll();
        PlayerDiplomacyConsent.clearAll();
        PlayerDiplomacyInitiator.clearAll();
        VRDiplomacy.reset();
        VillageAutoAttack.reset();
        VillageAutoTroopMovement.reset();
        VillageAutoDiplomacy.reset();
        VillageAutoTrade.reset();
        LeaderInteractionManager.reset();

        // ── Wand region selections ──
        StructureSelection.clearAll();

    }
}
