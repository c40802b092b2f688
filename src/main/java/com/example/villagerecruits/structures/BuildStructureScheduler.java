/*
 * Raises paid structures that have no builder straight into the world, a layer at a time, from the
 * server tick. enqueue fills the BuildArea's block queues against the world as it stands, removes
 * the blocks listed in stackToFree and appends a Job. Each END tick advances only the head job. A
 * job whose slot is unloaded is moved to the back. Otherwise the lowest remaining layer is placed,
 * and once stackToPlace is empty the multi-block parts are placed, the job is dropped, a
 * production site is registered when the structure key maps to a subtype, and the population cap
 * is recomputed from beds.
 */
package com.example.villagerecruits.structures;

import com.example.villagerecruits.economy.PopulationCap;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.example.villagerecruits.structures.production.ProductionSubtype;
import com.example.villagerecruits.structures.production.VillageProductionManager;
import com.example.villagerecruits.structures.workers.WorkerStructureProvider;
import com.talhanation.workers.entities.workarea.BuildArea;
import com.talhanation.workers.world.BuildBlock;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Raises builder-less buildings one layer per server tick; then registers production and beds. */
@Mod.EventBusSubscriber(modid = "village_recruits", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class BuildStructureScheduler {

    private BuildStructureScheduler() {
    }

    /**
     * One pending building: the level, owner faction id, village centre, slot position, chosen
     * structure and its pre-filled BuildArea.
     */
    private record Job(ServerLevel level, String factionId, BlockPos center, BlockPos slot,
                       WorkerStructureProvider.Chosen chosen, BuildArea area) {
    }

    /**
     * Static and shared by all levels. Only the head makes progress, so buildings finish one after
     * another in queue order, apart from the rotation of unloaded ones.
     */
    private static final Deque<Job> JOBS = new ArrayDeque<>();

    /** Queues a paid structure; area (not in the level) is positioned for it. */
    static void enqueue(ServerLevel level, String factionId, BlockPos center, BlockPos slot,
                        WorkerStructureProvider.Chosen chosen, BuildArea area) {
        area.setStartBuild(false); // fills the queues against the world as it is now
        // These cells are emptied at queue time, so they are already clear when the layers start
        // going down on later ticks.
        area.stackToFree.forEach(p -> level.m_7471_(p, false));
        JOBS.add(new Job(level, factionId, center, slot.m_7949_(), chosen, area));
    }

    /**
     * Drops half-raised jobs as well. Layers already placed stay in the world, with no production
     * site or bed count for them.
     */
    public static void reset() {
        JOBS.clear();
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // END phase only, so each tick places at most one layer.
        if (event.phase != TickEvent.Phase.END) return;
        Job j = JOBS.peek();
        if (j == null) return;
        if (!j.level.m_46749_(j.slot)) { // waits for its chunk, behind the others
            // With several jobs, loaded ones proceed while this one waits. A lone unloaded job is
            // retried every tick.
            JOBS.add(JOBS.poll());
            return;
        }
        BuildArea a = j.area;
        if (!a.stackToPlace.isEmpty()) {
            int y = a.stackToPlace.get(0).getPos().m_123342_(); // lowest layer first
            // Iterates over a copy because matching blocks are removed from the live list. It
            // stops at the first block of another Y, so a layer must be contiguous at the front;
            // e.g. Y 64, 64, 65 places two blocks now and the 65 block next tick.
            for (BuildBlock b : new ArrayList<>(a.stackToPlace)) {
                if (b.getPos().m_123342_() != y) break;
                j.level.m_7731_(b.getPos(), b.getState(), 3);
                a.stackToPlace.remove(b);
            }
            return;
        }
        // Multi-block parts go down all at once, only after every layer exists.
        for (BuildBlock b : a.stackToPlaceMultiBlock) j.level.m_7731_(b.getPos(), b.getState(), 3);
        // Removed before the faction check, so a job of a vanished faction still leaves the queue.
        JOBS.poll();
        VillageFaction f = VillageFactionManager.getFaction(j.factionId);
        if (f == null || j.center == null) return;
        ProductionSubtype sub = ProductionSubtype.forStructureKey(j.chosen.key);
        if (sub != null) {
            // The site takes its x/z from the slot and its Y from the area's origin.
            VillageProductionManager.registerSite(j.level, f.id, j.center, new BlockPos(j.slot.m_123341_(),
                    a.getOriginPos().m_123342_(), j.slot.m_123343_()), sub, j.chosen.facing, j.chosen.key);
        }
        // Runs for every finished job with a known faction and centre, production or not.
        PopulationCap.recomputeFromBeds(j.level, f, j.center);
    }
}
