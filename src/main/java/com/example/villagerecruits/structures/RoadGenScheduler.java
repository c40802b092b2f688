/*
 * Re-lays streets that were generated only in part. Each END tick on the server's level first runs
 * one queued task through CityPlanManager.relayIncompleteRoads and stops. Only when the queue is
 * empty on a tick that is a multiple of SCAN_TICKS does it scan every plan. A scan queues the
 * unbuilt segment of each built plot, if that segment has had fewer than MAX_TRIES attempts and
 * all its sampled chunks are loaded. Attempts are counted per segment and kept until reset.
 */
package com.example.villagerecruits.structures;

import com.example.villagerecruits.structures.cityplan.CityPlan;
import com.example.villagerecruits.structures.cityplan.CityPlanManager;
import com.example.villagerecruits.structures.cityplan.Plot;
import com.example.villagerecruits.structures.cityplan.RoadSegment;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.server.level.ServerLevel;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Generates again the streets that came out incomplete (part of them was not loaded): every 10 s the streets
 * serving a built plot whose chunks are all loaded now are queued, and re-laid one per tick, a few times a session.
 */
@Mod.EventBusSubscriber(modid = "village_recruits", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class RoadGenScheduler {

    private RoadGenScheduler() {
    }

    private static final int SCAN_TICKS = 200;
    private static final int MAX_TRIES = 3;

    private record Task(CityPlan plan, Plot plot) {
    }

    private static final Deque<Task> TASKS = new ArrayDeque<>();
    /**
     * Counts are raised when a task is queued, not when it succeeds, so a street that never
     * completes stops being retried after three scans.
     */
    private static final Map<RoadSegment, Integer> TRIES = new HashMap<>();

    public static boolean isBusy() {
        return !TASKS.isEmpty();
    }

    public static void reset() {
        TASKS.clear();
        TRIES.clear();
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        ServerLevel level = event.getServer().m_129783_();
        if (level == null) return;
        Task t = TASKS.poll();
        if (t != null) {
            // One re-lay per tick. A scan tick that finds the queue busy is skipped until the next
            // multiple of SCAN_TICKS.
            CityPlanManager.relayIncompleteRoads(level, t.plan, t.plot);
            return;
        }
        if (level.m_46467_() % SCAN_TICKS != 0) return;
        Set<RoadSegment> queued = new HashSet<>();
        for (CityPlan plan : CityPlanManager.getAll().values()) {
            for (Plot p : plan.plots) {
                RoadSegment seg = plan.roadOf(p);
                // The queued set keeps plots that share a segment from queuing it twice in one
                // scan.
                if (!p.built || seg == null || seg.built || TRIES.getOrDefault(seg, 0) >= MAX_TRIES || !loaded(level, seg)
                        || !queued.add(seg)) continue;
                TRIES.merge(seg, 1, Integer::sum);
                TASKS.add(new Task(plan, p));
            }
        }
    }

    /** Every chunk along the street is loaded. */
    private static boolean loaded(ServerLevel level, RoadSegment s) {
        int dx = s.b.m_123341_() - s.a.m_123341_(), dz = s.b.m_123343_() - s.a.m_123343_();
        // Samples the segment about every 8 blocks, both ends included; e.g. dx 40, dz 0 gives n 6
        // and x offsets 0, 6, 13, 20, 26, 33, 40. A zero-length segment checks its start twice.
        int n = Math.max(Math.abs(dx), Math.abs(dz)) / 8 + 1;
        for (int i = 0; i <= n; i++) {
            int x = s.a.m_123341_() + dx * i / n, z = s.a.m_123343_() + dz * i / n;
            // >> 4 floors to chunk coordinates, negative ones included.
            if (!level.m_7232_(x >> 4, z >> 4)) return false;
        }
        return true;
    }
}
