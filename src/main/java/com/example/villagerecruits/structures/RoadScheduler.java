package com.example.villagerecruits.structures;

import com.example.villagerecruits.config.VRConfig;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.EnumMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/** Queue of road plans; places one plan per server tick, higher priority first. */
@Mod.EventBusSubscriber(modid = "village_recruits", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class RoadScheduler {

    private RoadScheduler() {
    }

    public enum Priority { HIGH, LOW }

    private static final Map<Priority, Deque<RoadPlan>> QUEUES = new EnumMap<>(Priority.class);
    private static final int HEADROOM = 3;        // cleared above a road, deck or shoulder
    private static final int FLATTEN_HEIGHT = 16; // hills cut down to the road
    private static final int TREE_HEIGHT = 24;    // tree blocks removed beside the road
    private static final int FILL_DEPTH = 12;     // hollows filled under the road
    private static final int PILLAR_DEPTH = 32;   // bridge pillars down to the ground
    private static final int TERRAIN = 50;        // no neighbour updates: fill sand doesn't fall
    private static final int BUILD = 3;

    static {
        for (Priority p : Priority.values()) QUEUES.put(p, new ArrayDeque<>());
    }

    public static void enqueue(RoadPlan plan, Priority priority) {
        if (plan != null) QUEUES.get(priority == null ? Priority.LOW : priority).add(plan);
    }

    public static boolean hasPending() {
        for (Deque<RoadPlan> q : QUEUES.values()) if (!q.isEmpty()) return true;
        return false;
    }

    public static void reset() {
        for (Deque<RoadPlan> q : QUEUES.values()) q.clear();
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        for (Deque<RoadPlan> q : QUEUES.values()) {
            RoadPlan plan = q.poll();
            if (plan != null) {
                place(plan);
                return;
            }
        }
    }

    /** Vanilla terrain, plants, trees and fluids: what road work may remove or replace (never buildings
     *  nor other mods' blocks, such as the recruit block at a village centre). */
    private static boolean workable(BlockState st) {
        Block b = st.m_60734_();
        if (st.m_60795_() || !st.m_60819_().m_76178_() || RoadSoftTag.isSoft(b) || RoadGround.isTree(st, b)) return true;
        ResourceLocation id = ForgeRegistries.BLOCKS.getKey(b);
        return id != null && "minecraft".equals(id.m_135827_()) && RoadNaturalTag.isNatural(b);
    }

    /** Loaded and not part of a village tower. */
    private static boolean loaded(ServerLevel l, BlockPos p) {
        if (!l.m_7232_(p.m_123341_() >> 4, p.m_123343_() >> 4)) return false;
        for (TowerFootprint.Print t : TowerFootprint.BY_CENTER.values()) {
            if (t.occupies(p.m_123341_(), p.m_123343_()) && p.m_123342_() >= t.baseY() - 1) return false;
        }
        return true;
    }

    private static void set(ServerLevel l, BlockPos p, BlockState st, int flags) {
        if (loaded(l, p) && workable(l.m_8055_(p))) l.m_7731_(p, st, flags);
    }

    /** Removes workable (or, with treesOnly, tree) blocks from y+from to y+to. */
    private static void clearAbove(ServerLevel l, BlockPos p, int from, int to, boolean treesOnly) {
        for (int dy = from; dy <= to; dy++) {
            BlockPos q = p.m_6630_(dy);
            if (!loaded(l, q)) continue;
            BlockState st = l.m_8055_(q);
            if (!st.m_60795_() && (treesOnly ? RoadGround.isTree(st, st.m_60734_()) : workable(st))) {
                l.m_7731_(q, Blocks.f_50016_.m_49966_(), TERRAIN);
            }
        }
    }

    /** Puts a block down from below p while the cells are air, fluid or plants. */
    private static void column(ServerLevel l, BlockPos p, int depth, BlockState st, int flags) {
        if (!loaded(l, p)) return;
        for (int d = 1; d <= depth; d++) {
            BlockPos q = p.m_6625_(d);
            BlockState cur = l.m_8055_(q);
            if (!cur.m_60795_() && cur.m_60819_().m_76178_() && !RoadSoftTag.isSoft(cur.m_60734_())) return;
            l.m_7731_(q, st, flags);
        }
    }

    /** Places one plan: clearing, then terrain, then surfaces, then fences and stairs. */
    private static void place(RoadPlan rp) {
        ServerLevel l = rp.level;
        boolean flatten = VRConfig.COMMON.ROADS_FLATTEN_TERRAIN.get();
        for (BlockPos p : rp.treeClearBlocks) clearAbove(l, p, 0, TREE_HEIGHT, true);
        for (BlockPos p : rp.clearBlocks) clearAbove(l, p, 1, flatten ? FLATTEN_HEIGHT : HEADROOM, false);
        for (BlockPos p : rp.bridgeClearBlocks) clearAbove(l, p, 1, HEADROOM, false);
        if (flatten) {
            for (BlockPos p : rp.sideClearBlocks) clearAbove(l, p, 1, FLATTEN_HEIGHT, false);
            for (BlockPos p : rp.fillBlocks) {
                if (loaded(l, p)) column(l, p, FILL_DEPTH, TowerFoundation.foundationBlockFor(l, p).m_49966_(), TERRAIN);
            }
            for (BlockPos p : rp.flattenBlocks) {
                if (loaded(l, p)) set(l, p, TowerFoundation.foundationBlockFor(l, p).m_49966_(), TERRAIN);
            }
        }
        for (BlockPos p : rp.roadBlocks) set(l, p, Blocks.f_152481_.m_49966_(), BUILD);
        for (BlockPos p : rp.grassBlocks) set(l, p, Blocks.f_50440_.m_49966_(), BUILD);
        for (BlockPos p : rp.plankBlocks) set(l, p, Blocks.f_50705_.m_49966_(), BUILD);
        BlockState fence = Blocks.f_50132_.m_49966_();
        for (BlockPos p : rp.fenceDownBlocks) column(l, p, PILLAR_DEPTH, fence, BUILD);
        for (BlockPos p : rp.fenceBlocks) set(l, p, fence, BUILD);
        for (BlockPos p : rp.fenceClearBlocks) {
            if (loaded(l, p) && l.m_8055_(p).m_60713_(Blocks.f_50132_)) l.m_7731_(p, Blocks.f_50016_.m_49966_(), BUILD);
        }
        for (RoadPlan.Stair s : rp.stairBlocks) {
            if (s.facing() != null) set(l, s.pos(), Blocks.f_50086_.m_49966_().m_61124_(StairBlock.f_56841_, s.facing()), BUILD);
        }
    }
}
