/*
 * Keeps the doorways of built plot buildings open and hands buildings that still lack a connector
 * road to RoadPlacer. Each tick walks every plot of every city plan, skipping plots that are
 * unbuilt, lack an anchor or road connection, or have either of those columns unloaded. Entry
 * cells per plot come from a cache keyed by the anchor. For each door or gate actually standing,
 * the cells in front of it and one above, on the building's facing side, lose any block that has a
 * collision shape. A plot with at least one standing entry and no road yet is queued with
 * RoadPlacer.
 */
package com.example.villagerecruits.structures;

import com.example.villagerecruits.structures.cityplan.CityPlan;
import com.example.villagerecruits.structures.cityplan.CityPlanManager;
import com.example.villagerecruits.structures.cityplan.Plot;
import com.example.villagerecruits.structures.workers.WorkerStructureProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Keeps the doorways of standing plot buildings open: blocks that block the way out of a door or gate are
 * removed, and a building still without its connector road gets one queued with RoadPlacer.
 */
public final class DoorwayClearance {

    private DoorwayClearance() {
    }

    /** Entry cells of a plot's building, by anchor; redone when its structure or floor height changes. */
    private record Doors(WorkerStructureProvider.Chosen chosen, int floorY, List<BlockPos> cells) {
    }

    /**
     * Keyed by the anchor's packed long and cleared only by reset, so entries outlive plots that
     * change or vanish.
     */
    private static final Map<Long, Doors> DOORS = new HashMap<>();

    public static void reset() {
        DOORS.clear();
    }

    public static void tick(ServerLevel level) {
        // Iterates over a copy of the plans so changes to the plan map during the tick don't break
        // the loop.
        for (CityPlan plan : new ArrayList<>(CityPlanManager.getAll().values())) {
            for (Plot p : plan.plots) {
                if (!p.built || p.anchor == null || p.roadConnect == null || !level.m_46749_(p.anchor)
                        || !level.m_46749_(p.roadConnect)) continue;
                Doors d = doorsOf(level, p);
                if (d == null) continue;
                // facing is in degrees and maps to a TURNS index; e.g. 270 gives 3, and 450 gives
                // 1.
                Direction out = WorkerStructureProvider.TURNS[d.chosen.facing / 90 % 4];
                boolean standing = false;
                for (BlockPos door : d.cells) {
                    if (!isEntry(level.m_8055_(door))) continue; // not (yet) built
                    standing = true;
                    BlockPos front = door.m_121945_(out);
                    // An entry block below means this cell is a door's upper half, so only the
                    // lower cell clears. Fronts inside the footprint or in unloaded chunks are
                    // left alone.
                    if (isEntry(level.m_8055_(door.m_7495_())) || inside(p, d.chosen, front) || !level.m_46749_(front)) continue;
                    for (BlockPos q : new BlockPos[]{front, front.m_7494_()}) {
                        BlockState st = level.m_8055_(q);
                        // Only blocks with a collision shape go. Air, doors, gates and passable
                        // blocks such as plants stay.
                        if (!st.m_60795_() && !isEntry(st) && !st.m_60812_(level, q).m_83281_()) level.m_7471_(q, false);
                    }
                }
                // RoadPlacer.queue ignores a plot already waiting, so requeueing every tick until
                // the road is laid adds no duplicates.
                if (standing && !p.roadBuilt) RoadPlacer.queue(level, plan, p, d.chosen);
            }
        }
    }

    /**
     * Returns null when no structure resolves or groundOverride is still Integer.MIN_VALUE. The
     * cache is rebuilt when the key, facing or floor Y differs from the stored one.
     */
    private static Doors doorsOf(ServerLevel level, Plot p) {
        WorkerStructureProvider.Chosen c = VillageBuildingManager.resolve(level, p);
        if (c == null || c.groundOverride == Integer.MIN_VALUE) return null;
        Doors d = DOORS.get(p.anchor.m_121878_());
        if (d == null || !c.key.equals(d.chosen.key) || c.facing != d.chosen.facing || c.groundOverride != d.floorY) {
            d = new Doors(c, c.groundOverride, WorkerStructureProvider.connectionColumns(
                    new BlockPos(p.anchor.m_123341_(), c.groundOverride, p.anchor.m_123343_()), c));
            DOORS.put(p.anchor.m_121878_(), d);
        }
        return d;
    }

    /** Within the building's footprint (centred on the anchor as the builder places it). */
    private static boolean inside(Plot p, WorkerStructureProvider.Chosen c, BlockPos q) {
        // Width runs along x and depth along z. E.g. width 7, depth 6 and anchor x 100, z 200 give
        // x 97..103 and z 198..203.
        int x0 = p.anchor.m_123341_() - c.width / 2, z0 = p.anchor.m_123343_() - (c.depth - 1) / 2;
        return q.m_123341_() >= x0 && q.m_123341_() < x0 + c.width && q.m_123343_() >= z0 && q.m_123343_() < z0 + c.depth;
    }

    private static boolean isEntry(BlockState st) {
        // Matches by registry path suffix, so doors and fence gates from any namespace count.
        ResourceLocation id = ForgeRegistries.BLOCKS.getKey(st.m_60734_());
        return id != null && (id.m_135815_().endsWith("_door") || id.m_135815_().endsWith("_fence_gate"));
    }
}
