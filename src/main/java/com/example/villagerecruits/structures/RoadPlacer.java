/*
 * Lays connector roads for standing buildings that DoorwayClearance reports as lacking one. queue
 * ignores a plot that already has a task. Each END tick polls one task, and if its plot still has
 * no road and CityRoadPlanner.layConnector succeeds, marks the plot roadBuilt and marks the city
 * plans dirty. A failed task is dropped and only returns when DoorwayClearance queues it again.
 */
package com.example.villagerecruits.structures;

import com.example.villagerecruits.structures.cityplan.CityPlan;
import com.example.villagerecruits.structures.cityplan.CityPlanManager;
import com.example.villagerecruits.structures.cityplan.CityRoadPlanner;
import com.example.villagerecruits.structures.cityplan.Plot;
import com.example.villagerecruits.structures.workers.WorkerStructureProvider;

import java.util.ArrayDeque;
import java.util.Deque;

import net.minecraft.server.level.ServerLevel;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Lays the connector roads of standing buildings that still lack one (found by DoorwayClearance), one per tick. */
@Mod.EventBusSubscriber(modid = "village_recruits", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class RoadPlacer {

    private RoadPlacer() {
    }

    private record Task(ServerLevel level, CityPlan plan, Plot plot, WorkerStructureProvider.Chosen chosen) {
    }

    private static final Deque<Task> TASKS = new ArrayDeque<>();

    static void queue(ServerLevel level, CityPlan plan, Plot plot, WorkerStructureProvider.Chosen chosen) {
        // Compared by identity, so the same Plot object is never queued twice.
        for (Task t : TASKS) if (t.plot == plot) return;
        TASKS.add(new Task(level, plan, plot, chosen));
    }

    public static boolean isBusy() {
        return !TASKS.isEmpty();
    }

    public static void reset() {
        TASKS.clear();
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        Task t = TASKS.poll();
        // roadBuilt is checked again because the road may have been laid since the task was
        // queued.
        if (t != null && !t.plot.roadBuilt && CityRoadPlanner.layConnector(t.level, t.plan, t.plot, t.chosen)) {
            t.plot.roadBuilt = true;
            CityPlanManager.setDirty(t.level);
        }
    }
}
