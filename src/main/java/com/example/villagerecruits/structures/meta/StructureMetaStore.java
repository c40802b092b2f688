package com.example.villagerecruits.structures.meta;

import com.example.villagerecruits.structures.workers.WorkerStructureProvider;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

/** Checks a structure key once: whether its template can stand in as a fallback building. */
public final class StructureMetaStore {

    private StructureMetaStore() {
    }

    private static final Map<String, Boolean> VERIFIED = new ConcurrentHashMap<>();

    /** Known key, sized template, every cell inside its size, and an entry (door or gate) to lay a road to. */
    public static boolean isVerified(String structureKey) {
        return structureKey != null && VERIFIED.computeIfAbsent(structureKey, StructureMetaStore::verify);
    }

    private static boolean verify(String key) {
        // The provider's templates depend on the key only.
        WorkerStructureProvider.Chosen c = WorkerStructureProvider.resolveForRoad(null, null, key, Direction.SOUTH);
        if (c == null || c.width <= 0 || c.height <= 0 || c.depth <= 0) return false;
        ListTag blocks = c.nbt.m_128437_("blocks", 10);
        for (int i = 0; i < blocks.size(); i++) {
            CompoundTag b = blocks.m_128728_(i);
            int x = b.m_128451_("x"), y = b.m_128451_("y"), z = b.m_128451_("z");
            if (x < 0 || y < 0 || z < 0 || x >= c.width || y >= c.height || z >= c.depth) return false;
        }
        return blocks.size() > 0 && !WorkerStructureProvider.connectionColumns(BlockPos.m_122022_(0L), c).isEmpty();
    }
}
