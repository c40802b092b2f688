/*
 * Schedules the add-on's server-side jobs on each level tick, using the counter from
 * level.m_46467_() with modulo periods and offsets. Some jobs run every tick, others every second
 * or less often, and jobs sharing a period are offset so they mostly land on different ticks. Two
 * jobs run in every dimension. Everything after the Level.f_46428_ check runs only in that
 * dimension and can be paused by config when the player count reads zero. When VRProfiler is
 * enabled, each job is timed under its own label and the whole pass is recorded as one total.
 */
package com.example.villagerecruits.events;

import com.example.villagerecruits.claim.VillageFastConquest;
import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.data.ClimbLadderData;
import com.example.villagerecruits.diplomacy.AssaultManager;
import com.example.villagerecruits.diplomacy.DefenseManager;
import com.example.villagerecruits.diplomacy.LeaderInteractionManager;
import com.example.villagerecruits.diplomacy.PlayerDiplomacyConsent;
import com.example.villagerecruits.diplomacy.VillageAutoAttack;
import com.example.villagerecruits.diplomacy.VillageAutoDiplomacy;
import com.example.villagerecruits.diplomacy.VillageAutoTrade;
import com.example.villagerecruits.diplomacy.VillageAutoTroopMovement;
import com.example.villagerecruits.economy.VillageBoostManager;
import com.example.villagerecruits.economy.VillagePopulationLedger;
import com.example.villagerecruits.economy.materials.VillagePhysicalStock;
import com.example.villagerecruits.economy.materials.WorkerLootSalvage;
import com.example.villagerecruits.economy.merchant.VillageMerchantManager;
import com.example.villagerecruits.faction.PushDiagnostics;
import com.example.villagerecruits.faction.TeamCollisionManager;
import com.example.villagerecruits.npcgroups.VillageSquadManager;
import com.example.villagerecruits.profiler.VRProfiler;
import com.example.villagerecruits.profiler.VillageLoadTracker;
import com.example.villagerecruits.rebellion.PlayerRebellionManager;
import com.example.villagerecruits.rebellion.VillageRebellionManager;
import com.example.villagerecruits.structures.DoorwayClearance;
import com.example.villagerecruits.structures.ingame.StructureSelection;
import com.example.villagerecruits.structures.production.VillageProductionManager;
import com.example.villagerecruits.structures.repair.VillageRepairManager;
import com.example.villagerecruits.structures.workers.VillageBuilderManager;
import com.example.villagerecruits.world.AnimalPopulationManager;
import com.example.villagerecruits.world.GroundItemManager;
import com.example.villagerecruits.world.RemoteTowerActivation;
import com.example.villagerecruits.world.VillageChunkLoader;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "village_recruits")
public class WorldTickEvents {

    @SubscribeEvent
    public static void onWorldTick(TickEvent.LevelTickEvent event) {
        // Levels where m_5776_() is true are skipped, which is what makes the ServerLevel cast
        // below hold.
        if (event.level.m_5776_()) return;
        // Forge fires LevelTickEvent in both START and END phases, so this check keeps every job
        // to one call per tick, after the level's own tick work.
        if (event.phase != TickEvent.Phase.END) return;

        // The cast is only reached when the m_5776_ check returned false; without that check it
        // could throw ClassCastException.
        ServerLevel level
                = (ServerLevel) event.level;

        // Climb-ladder sweep. Sits OUTSIDE the OVERWORLD gate below, so it runs in
        // every dimension.
        if (level.m_46467_() % 20L == 0L) {
            // On the 20-tick cadence this runs on the same ticks as the other zero-offset jobs,
            // for example counter 40.
            ClimbLadderData.get(level).sweep(level);
        }

        // Structure selection outlines, also in every dimension.
        if (level.m_46467_() % 10L == 0L) {
            StructureSelection.tickOutlines(level);
        }

        // Other dimensions stop here, so they only ever get the ladder sweep and the outlines.
        if (level.m_46472_() != Level.f_46428_) return;

        // Optionally pause the logic below when no players are online
        if (VRConfig.COMMON.PAUSE_WHEN_NO_PLAYERS_ONLINE.get()
                && level.m_7654_().m_6846_().m_11309_() == 0) {
            // This return sits after the dimension-wide jobs, so ladder sweeps and outlines keep
            // running while everything below is paused.
            return;
        }

        // The flag is read once, so the start time and the final record stay paired even if the
        // profiler is toggled mid-pass. The ladder sweep and outlines above fall outside the
        // measured total.
        boolean prof = VRProfiler.isEnabled();
        long profT0 = prof ? System.nanoTime() : 0L;
        if (prof) VRProfiler.noteTick(level.m_46467_());

        // Base protection, chunkloading, squads and worker evacuation run EVERY tick.
        VRProfiler.time("MobSpawnProtection",
                () -> MobSpawnProtection.tick(level));
        // Sample village load for the profiler.
        VillageLoadTracker.tick(level);
        // VillageLoadTracker above is called directly rather than through VRProfiler.time, so it
        // has no label of its own, but its cost still counts toward _ADDON_TICK_TOTAL.
        VRProfiler.time("VillageChunkLoader",
                () -> VillageChunkLoader.tick(level));
        VRProfiler.time("VillageSquadManager",
                () -> VillageSquadManager.tick(level));
        VRProfiler.time("WorkerCombatEvacuation",
                () -> WorkerCombatEvacuation.tick(level));

        // Autonomous diplomacy, every 60 s
        if (level.m_46467_() % 1200L == 0L) {
            // At counter 1200 this fires together with the 600-period attack check and every
            // zero-offset 20-, 40- and 100-period job.
            VRProfiler.time("VillageAutoDiplomacy",
                    () -> VillageAutoDiplomacy.tick(level));
        }

        // Autonomous attacks, every 30 s
        if (level.m_46467_() % 600L == 0L) {
            VRProfiler.time("VillageAutoAttack",
                    () -> VillageAutoAttack.tick(level));
        }

        // Autonomous merchant trading — evaluates configurable trade intervals
        if (level.m_46467_() % VRConfig.COMMON.TRADE_EVAL_INTERVAL_TICKS.get() == 450L) {
            // The remainder can only equal 450 when the configured interval exceeds 450. With 1200
            // it fires at 450, 1650 and 2850. With 450 or less, trading never runs.
            VRProfiler.time("VillageAutoTrade",
                    () -> VillageAutoTrade.tick(level));
        }

        // Autonomous troop movement
        if (level.m_46467_() % 1200L == 600L) {
            // The offset of 600 within the same 1200 period as diplomacy puts troop movement
            // halfway between diplomacy runs, at 600, 1800 and so on.
            VRProfiler.time("VillageAutoTroopMovement",
                    () -> VillageAutoTroopMovement.tick(level));
        }

        // Rebellion probability evaluation (configurable interval)
        if (level.m_46467_() % VRConfig.COMMON.REBELLION_EVAL_INTERVAL.get() == 300L) {
            // Like trade, this needs an interval above 300. With 1200 it fires at 300, 1500 and
            // 2700.
            VRProfiler.time("VillageRebellionManager",
                    () -> VillageRebellionManager.tick(level));
        }
        // Pending rebellion work, every second.
        if (level.m_46467_() % 20L == 0L) {
            VRProfiler.time("VillageRebellionManager.pending",
                    () -> VillageRebellionManager.tickPending(level));
        }

        // ⚒ Village builders, every second
        if (level.m_46467_() % 20L == 0L) {
            VRProfiler.time("VillageBuilderManager",
                    () -> VillageBuilderManager.tick(level));
        }
        // Offsets 0, 5, 10 and 15 in the 20-tick period spread the builders, repair, production
        // and tower jobs across one second. At counter 1215, tower activation and the merchants
        // (40-period, offset 15) share the tick.
        if (level.m_46467_() % 20L == 15L) {
            VRProfiler.time("RemoteTowerActivation",
                    () -> RemoteTowerActivation.tick(level));
        }
        if (level.m_46467_() % 20L == 5L) {
            VRProfiler.time("VillageRepairManager",
                    () -> VillageRepairManager.tick(level));
        }
        // Doorway clearance, every 5 s.
        if (level.m_46467_() % 100L == 70L) {
            VRProfiler.time("DoorwayClearance",
                    () -> DoorwayClearance.tick(level));
        }

        // 🌾🎣 Villager production stations, every second
        if (level.m_46467_() % 20L == 10L) {
            VRProfiler.time("VillageProductionManager",
                    () -> VillageProductionManager
                            .tick(level));
        }

        // 💰 Merchants, every 2 s
        if (level.m_46467_() % 40L == 15L) {
            VRProfiler.time("VillageMerchantManager",
                    () -> VillageMerchantManager
                            .tick(level));
        }

        // 👥 Population ledger, every 5 s
        if (level.m_46467_() % 100L == 40L) {
            // Within the 100-tick period, the ledger (40), salvage (60), doorway clearance (70)
            // and team collision (0) never share a tick with each other.
            VRProfiler.time("VillagePopulationLedger",
                    () -> VillagePopulationLedger.tick(level));
        }

        // 🏚 Abandoned-worksite salvage — 5 s cadence
        if (level.m_46467_() % 100L == 60L) {
            VRProfiler.time("WorkerLootSalvage",
                    () -> WorkerLootSalvage.tick(level));
        }

        // 🐄 Animal population and ground items, every tick
        VRProfiler.time("AnimalPopulationManager",
                () -> AnimalPopulationManager.tick(level));
        VRProfiler.time("GroundItemManager",
                () -> GroundItemManager.tick(level));

        // 📦 Physical stock runs four times as often as the configured sync interval.
        int physInterval = VRConfig.COMMON.PHYSICAL_SYNC_INTERVAL_TICKS.get();
        // The division sets the period to a quarter of the configured interval, and Math.max keeps
        // it at least 1 so the modulo below cannot divide by zero. For example, 200 gives a period
        // of 50, while 3 gives 0 and is raised to 1, which means every tick.
        int physPeriod = Math.max(1, physInterval / 4);
        // Taking 90 modulo the period keeps the target remainder inside the period's range. With a
        // period of 50 the target is 40, so the job fires at 40, 90 and 140. With a period of 1
        // the job runs on every tick.
        if (level.m_46467_() % physPeriod == (90 % physPeriod)) {
            VRProfiler.time("VillagePhysicalStock",
                    () -> VillagePhysicalStock
                            .tick(level));
        }

        // Turbo builder dispatch and boosts, every tick.
        VRProfiler.time("VillageBuilderManager.turbo",
                () -> VillageBuilderManager
                        .turboTick(level));
        // The boost manager and the turbo builder dispatch above both run on every tick, after the
        // physical-stock check.
        VRProfiler.time("VillageBoostManager",
                () -> VillageBoostManager.tick(level));

        // Sieges, leader interactions, consent and player rebellions, every second.
        if (level.m_46467_() % 20L == 0L) {
            // Siege warfare
            VRProfiler.time("AssaultManager",
                    () -> AssaultManager.tick(level));
            // The five jobs in this block share one tick and run in the listed order, each timed
            // under its own label.
            VRProfiler.time("DefenseManager",
                    () -> DefenseManager.tick(level));
            // Player-in-village leader interactions
            VRProfiler.time("LeaderInteractionManager",
                    () -> LeaderInteractionManager.tick(level));
            // Player-faction diplomacy consent
            VRProfiler.time("PlayerDiplomacyConsent",
                    () -> PlayerDiplomacyConsent.tick(level));
            // Player-faction rebellion
            VRProfiler.time("PlayerRebellionManager",
                    () -> PlayerRebellionManager.tick(level));
        }

        // Fast conquest, every 2 s
        if (level.m_46467_() % 40L == 0L) {
            // Zero-offset 40-period jobs coincide with every other zero-offset 20-period tick. At
            // counter 40, fast conquest and push diagnostics run alongside the ladder sweep,
            // builders, pending rebellions and this block.
            VRProfiler.time("VillageFastConquest",
                    () -> VillageFastConquest.tick(level));
        }
        // Team collision enforcement, every 5 s.
        if (level.m_46467_() % 100L == 0L) {
            VRProfiler.time("TeamCollisionManager",
                    () -> TeamCollisionManager.enforce(level));
        }
        // Push-impulse diagnostics.
        if (level.m_46467_() % 40L == 0L) {
            // After this job, the nanoseconds elapsed since profT0 are recorded, but only if
            // profiling was enabled when the pass began.
            VRProfiler.time("PushDiagnostics",
                    () -> PushDiagnostics.tick(level));
        }

        // Record the overall add-on tick pass cost as its own line in the profiler.
        if (prof) VRProfiler.record(
                "_ADDON_TICK_TOTAL", System.nanoTime() - profT0);
    }
}
