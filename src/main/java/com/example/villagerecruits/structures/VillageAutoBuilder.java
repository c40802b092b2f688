/*
 * Drives city growth from the server tick: every BUILD_INTERVAL ticks each auto-building faction,
 * at its own random offset, takes the next buildable plot of each of its city plans and tries to
 * put a structure there. The structure is resolved for the direction the plot faces its road,
 * cached per plot, and falls back to any verified non-production candidate. The structure is then
 * either handed to workers when construction is enabled or built directly. The counter, cache and
 * per-faction offsets are shared static or faction state, and reset clears the first two.
 */
package com.example.villagerecruits.structures;

import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.example.villagerecruits.structures.cityplan.CityPlan;
import com.example.villagerecruits.structures.cityplan.CityPlanManager;
import com.example.villagerecruits.structures.cityplan.CityRoadPlanner;
import com.example.villagerecruits.structures.cityplan.Plot;
import com.example.villagerecruits.structures.meta.StructureMetaStore;
import com.example.villagerecruits.structures.workers.PlayerBuildConsent;
import com.example.villagerecruits.structures.workers.VillageBuilderManager;
import com.example.villagerecruits.structures.workers.WorkerBuildDispatcher;
import com.example.villagerecruits.structures.workers.WorkerStructureProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "village_recruits", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class VillageAutoBuilder {

    /**
     * Counts END-phase server ticks and is only cleared by reset.
     */
    private static int tickCounter = 0;

    private static final int BUILD_INTERVAL = 100;

    /**
     * Clearing both restarts the stagger schedule and drops resolves that may belong to an earlier
     * plan state.
     */
    public static void reset() { tickCounter = 0; RESOLVE_CACHE.clear(); }

    // Resolved structure per plot, reused while the road direction and structure key stay the same
    private static final HashMap<Long, CachedResolve> RESOLVE_CACHE = new HashMap<>();

    /**
     * A cache entry is reused only while both its structure key and road direction still match the
     * plot.
     */
    private static final class CachedResolve {
        final String structureKey;
        final Direction roadDir;
        final WorkerStructureProvider.Chosen chosen;
        CachedResolve(String structureKey, Direction roadDir, WorkerStructureProvider.Chosen chosen) {
            this.structureKey = structureKey; this.roadDir = roadDir; this.chosen = chosen;
        }
    }

    /**
     * Picks the dominant axis of the anchor-to-road offset, with ties going to x: anchor (0,0) and
     * road (3,-5) give |3| < |-5| with negative dz, so NORTH, while (2,2) gives EAST; a missing
     * position defaults to SOUTH.
     */
    static Direction roadDirectionOf(Plot plot) {
        if (plot.roadConnect == null || plot.anchor == null) return Direction.SOUTH;
        int dx = plot.roadConnect.m_123341_() - plot.anchor.m_123341_();
        int dz = plot.roadConnect.m_123343_() - plot.anchor.m_123343_();
        if (Math.abs(dx) >= Math.abs(dz)) return dx >= 0 ? Direction.EAST : Direction.WEST;
        return dz >= 0 ? Direction.SOUTH : Direction.NORTH;
    }

    /**
     * Walks candidates in provider order, skipping production and unverified keys, and returns the
     * first that resolves for the road direction, or null if none does.
     */
    private static WorkerStructureProvider.Chosen resolveAnyVerified(ServerLevel level, BlockPos pos, Direction roadDir) {
        for (WorkerStructureProvider.Candidate c : WorkerStructureProvider.candidates(level, pos)) {
            if (c.category == WorkerStructureProvider.Category.PRODUCTION) continue;
            if (!StructureMetaStore.isVerified(c.key)) continue;
            WorkerStructureProvider.Chosen ch = WorkerStructureProvider.resolveForRoad(level, pos, c.key, roadDir);
            if (ch != null) return ch;
        }
        return null;
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.side.isClient()) return;

        // Both tick phases fire, so filtering to END makes the counter advance once per tick.
        if (event.phase != TickEvent.Phase.END) return;

        tickCounter++;

        ServerLevel level = event.getServer().m_129783_();
        // The counter has already advanced, so a skipped tick still moves every faction's
        // schedule.
        if (level == null) return;

        // Copying to an array means the loop runs over a fixed snapshot of the factions.
        VillageFaction[] all = VillageFactionManager.getAllFactions().toArray(new VillageFaction[0]);
        if (all.length == 0) return;

        for (VillageFaction faction : all) {
            if (!VillageFactionManager.autoBuildsCity(faction)) continue;

            // Stagger factions across the build interval
            if (faction.buildOffset == -1) faction.buildOffset = level.f_46441_.m_188503_(BUILD_INTERVAL);
            // -1 marks an unassigned offset, which is drawn once in 0..99; an offset of 37 builds
            // on ticks 37, 137, 237 and so on.
            if (tickCounter % BUILD_INTERVAL != faction.buildOffset) continue;

            List<CityPlan> plans = new ArrayList<>();
            if (faction.center != null && PlayerBuildConsent.allowsBuilding(level, faction, faction.center)) {
                CityPlan cp = CityPlanManager.ensurePlan(level, faction, faction.center);
                if (cp != null) plans.add(cp);
            }
            if (faction.additionalCenters != null) {
                for (BlockPos sc : faction.additionalCenters) {
                    // Additional centers are used only once a plan is registered under them, and
                    // each still needs building consent.
                    if (sc != null && CityPlanManager.getByCenter(sc) != null
                            && PlayerBuildConsent.allowsBuilding(level, faction, sc)) {
                        CityPlan cp = CityPlanManager.ensurePlan(level, faction, sc);
                        if (cp != null) plans.add(cp);
                    }
                }
            }
            // Each plan gets at most one plot attempt per faction turn.
            for (CityPlan plan : plans) {
                Plot plot = plan.nextBuildablePlot();
                if (plot == null) continue;

                boolean construction = VRConfig.COMMON.CONSTRUCTION_ENABLED.get();
                if (!construction && plot.anchor != null && !level.m_46749_(plot.anchor)) continue;
                // While any road work is pending the plot stays unbuilt and is retried on a later
                // cycle.
                if (RoadGenScheduler.isBusy() || RoadScheduler.hasPending() || RoadPlacer.isBusy()) continue;
                if (CityPlanManager.prepareInfrastructure(level, plan, plot)) continue;

                BlockPos buildPos = plot.anchor;
                // Block x and z shift right by 4 to chunk coordinates (block 35 is chunk 2); when
                // this check fails the anchor's own y is kept.
                if (buildPos != null && level.m_7232_(buildPos.m_123341_() >> 4, buildPos.m_123343_() >> 4)) {
                    int y = RoadGround.surfaceYNoTrees(
                            level, buildPos.m_123341_(), buildPos.m_123343_()) + 1;
                    buildPos = new BlockPos(buildPos.m_123341_(), y, buildPos.m_123343_());
                }
                if (buildPos == null) continue;

                Direction roadDir = roadDirectionOf(plot);
                // Keyed by the anchor rather than buildPos, because buildPos takes a y from the
                // surface that can change between cycles.
                long plotKey = (plot.anchor != null ? plot.anchor.m_121878_() : buildPos.m_121878_());
                CachedResolve cached = RESOLVE_CACHE.get(plotKey);
                WorkerStructureProvider.Chosen chosen;
                if (cached != null && cached.roadDir == roadDir && Objects.equals(cached.structureKey, plot.structureKey)) {
                    chosen = cached.chosen;
                } else {
                    chosen = WorkerStructureProvider.resolveForRoad(level, buildPos, plot.structureKey, roadDir);
                }
                if (chosen == null) {
                    chosen = resolveAnyVerified(level, buildPos, roadDir);
                    // Rewriting the plot's key lets the cache entry stored below match on the next
                    // cycle.
                    if (chosen != null) plot.structureKey = chosen.key;
                }
                if (chosen == null) {
                    // With nothing placeable the plot is marked built and saved so it is not
                    // retried forever.
                    plot.built = true;
                    RESOLVE_CACHE.remove(plotKey);
                    CityPlanManager.setDirty(level);
                    continue;
                }
                RESOLVE_CACHE.put(plotKey, new CachedResolve(plot.structureKey, roadDir, chosen));

                if (plot.roadConnect != null
                        && level.m_7232_(plot.roadConnect.m_123341_() >> 4, plot.roadConnect.m_123343_() >> 4)) {
                    // Uses the road connection's surface height without the +1 applied to
                    // buildPos.
                    chosen.groundOverride = RoadGround
                            .surfaceYNoTrees(level, plot.roadConnect.m_123341_(), plot.roadConnect.m_123343_());
                }

                if (construction && level.m_7232_(buildPos.m_123341_() >> 4, buildPos.m_123343_() >> 4)) {
                    // A structure that would land in water is treated like an unresolvable plot.
                    if (VillageBuilderManager.wouldPlaceInWater(level, faction.id, buildPos, chosen)) {
                        plot.built = true;
                        RESOLVE_CACHE.remove(plotKey);
                        CityPlanManager.setDirty(level);
                        continue;
                    }
                }
                boolean built;
                if (construction) {
                    built = WorkerBuildDispatcher.dispatch(level, faction.id, buildPos, chosen);
                } else {
                    built = VillageBuildingManager.tryBuildStructure(level, faction.id, buildPos);
                }

                // A failed attempt keeps the cache entry so the next cycle reuses the same
                // resolve.
                if (!built) continue;
                // A pending instant job leaves the plot unbuilt until that job is done.
                if (construction && VillageBuilderManager.hasPendingInstantJob(faction, buildPos)) continue;
                plot.built = true;
                RESOLVE_CACHE.remove(plotKey);
                // roadBuilt is set only when the connector is actually laid.
                if (!plot.roadBuilt && CityRoadPlanner.layConnector(level, plan, plot, chosen)) {
                    plot.roadBuilt = true;
                }
                CityPlanManager.setDirty(level);
            }
        }
    }
}
