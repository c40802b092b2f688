package com.example.villagerecruits.structures.production;

import com.example.villagerecruits.structures.workers.WorkerStructureProvider;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;

/** Where things are on a built site: template turned by the site rotation (as Chosen.facing), centred on the anchor (footprint centre, floor). */
public final class ProductionSiteGeometry {

    private ProductionSiteGeometry() {
    }

    private static final Map<String, Integer> SIDES = new ConcurrentHashMap<>();

    /** Footprint side (larger of width and depth) of the key's structure, cached per key; 0 when unknown. */
    public static int footprintSide(ServerLevel level, BlockPos anchor, String structureKey) {
        Integer side = cachedFootprintSide(structureKey);
        if (side != null) return side;
        CompoundTag nbt = template(level, anchor, structureKey);
        if (nbt == null) return 0;
        side = Math.max(nbt.m_128451_("width"), nbt.m_128451_("depth"));
        SIDES.put(structureKey, side);
        return side;
    }

    public static Integer cachedFootprintSide(String structureKey) {
        return structureKey == null ? null : SIDES.get(structureKey);
    }

    /** World position of the structure's first chest at this rotation; null when it has none. */
    public static BlockPos chestPos(ServerLevel level, BlockPos anchor, String structureKey, int rotationDeg) {
        CompoundTag nbt = template(level, anchor, structureKey);
        if (nbt == null) return null;
        ListTag blocks = nbt.m_128437_("blocks", 10);
        for (int i = 0; i < blocks.size(); i++) {
            CompoundTag b = blocks.m_128728_(i);
            if ("minecraft:chest".equals(b.m_128461_("block"))) {
                return toWorld(nbt, anchor, rotationDeg, b.m_128451_("x"), b.m_128451_("y"), b.m_128451_("z"));
            }
        }
        return null;
    }

    /** {minX, minY, minZ, maxX, maxY, maxZ} of the first work area the structure declares (a Workers
     *  scan entity with wa_width/wa_depth, storage areas aside) at this rotation; null when none. */
    public static int[] areaBox(ServerLevel level, BlockPos anchor, String structureKey, int rotationDeg) {
        CompoundTag nbt = template(level, anchor, structureKey);
        if (nbt == null) return null;
        ListTag entities = nbt.m_128437_("entities", 10);
        for (int i = 0; i < entities.size(); i++) {
            CompoundTag e = entities.m_128728_(i);
            int w = e.m_128451_("wa_width"), d = e.m_128451_("wa_depth");
            if (w <= 0 || d <= 0 || e.m_128461_("entity_type").contains("storage")) continue;
            Direction f = Direction.SOUTH;
            for (Direction c : Direction.Plane.HORIZONTAL) if (c.name().equalsIgnoreCase(e.m_128461_("facing"))) f = c;
            Direction r = f.m_122427_();
            int x = e.m_128451_("x"), y = e.m_128451_("y"), z = e.m_128451_("z");
            // Depth runs along the facing, width clockwise of it (as a work area spans its box).
            BlockPos a = toWorld(nbt, anchor, rotationDeg, x, y, z);
            BlockPos b = toWorld(nbt, anchor, rotationDeg, x + f.m_122429_() * (d - 1) + r.m_122429_() * (w - 1),
                    y + Math.max(1, e.m_128451_("wa_height")) - 1, z + f.m_122431_() * (d - 1) + r.m_122431_() * (w - 1));
            return new int[]{Math.min(a.m_123341_(), b.m_123341_()), a.m_123342_(), Math.min(a.m_123343_(), b.m_123343_()),
                    Math.max(a.m_123341_(), b.m_123341_()), b.m_123342_(), Math.max(a.m_123343_(), b.m_123343_())};
        }
        return null;
    }

    /** The unturned template of a structure key, from the structure provider. */
    private static CompoundTag template(ServerLevel level, BlockPos anchor, String key) {
        if (key == null || anchor == null) return null;
        WorkerStructureProvider.Chosen c = WorkerStructureProvider.resolveForRoad(level, anchor, key, Direction.SOUTH);
        return c == null ? null : c.nbt;
    }

    /** Template cell to world: turned like WorkerStructureProvider turns templates, then centred on the anchor. */
    private static BlockPos toWorld(CompoundTag nbt, BlockPos anchor, int rotationDeg, int x, int y, int z) {
        int[] t = WorkerStructureProvider.turn(x, z, nbt.m_128451_("width"), nbt.m_128451_("depth"),
                Math.floorMod(rotationDeg, 360) / 90);
        return new BlockPos(anchor.m_123341_() - t[2] / 2 + t[0], anchor.m_123342_() + y, anchor.m_123343_() - (t[3] - 1) / 2 + t[1]);
    }
}
