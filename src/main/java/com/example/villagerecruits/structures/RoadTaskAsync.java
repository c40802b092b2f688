package com.example.villagerecruits.structures;

import com.example.villagerecruits.structures.cityplan.CityRoadPlanner;

import java.util.ArrayDeque;
import java.util.Deque;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Lays a new centre's starting crossroad on a later tick, once the centre's chunk is loaded. */
@Mod.EventBusSubscriber(modid = "village_recruits", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class RoadTaskAsync {

    private RoadTaskAsync() {
    }

    private record Task(ServerLevel level, BlockPos center) {
    }

    private static final Deque<Task> TASKS = new ArrayDeque<>();

    public static void enqueueRoad(ServerLevel level, BlockPos center) {
        if (level != null && center != null) TASKS.add(new Task(level, center.m_7949_()));
    }

    public static void reset() {
        TASKS.clear();
    }

    /** One task per tick; a centre whose chunk is not loaded waits at the back of the queue. */
    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        Task t = TASKS.poll();
        if (t == null) return;
        if (t.level.m_46749_(t.center)) CityRoadPlanner.layStandaloneCross(t.level, t.center);
        else TASKS.add(t);
    }
}
