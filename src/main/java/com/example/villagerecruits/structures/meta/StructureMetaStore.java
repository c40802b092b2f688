package com.example.villagerecruits.structures.meta;

import com.example.villagerecruits.data.StructureEditorSaveData;
import com.example.villagerecruits.structures.workers.WorkerStructureProvider;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;

/** Checks a structure key once: whether its template can stand in as a fallback building; an operator may override the check. */
public final class StructureMetaStore {

    private StructureMetaStore() {
    }

    private static final Map<String, Boolean> VERIFIED = new ConcurrentHashMap<>();
    /** The operators' answers by key (structure editor), saved with the world by StructureEditorSaveData. */
    public static final Map<String, Boolean> OVERRIDES = new ConcurrentHashMap<>();

    public static void reset() { VERIFIED.clear(); OVERRIDES.clear(); }

    /** The operator's override, else: known key, sized template, every cell inside its size, and an entry (door, gate or open doorway) to lay a road to. */
    public static boolean isVerified(String structureKey) {
        if (structureKey == null) return false;
        Boolean o = OVERRIDES.get(structureKey);
        return o != null ? o : VERIFIED.computeIfAbsent(structureKey, StructureMetaStore::verify);
    }

    /** The operator flips the key's flag; returns the new one. */
    public static boolean toggle(ServerLevel level, String key) {
        StructureEditorSaveData data = StructureEditorSaveData.get(level);
        OVERRIDES.put(key, !isVerified(key));
        data.m_77762_();
        return OVERRIDES.get(key);
    }

    /** Its template changed: checked again when next asked. */
    public static void recheck(String key) { VERIFIED.remove(key); }

    private static boolean verify(String key) {
        // The provider's templates depend on the key only (and the world's saved ones: see recheck).
        WorkerStructureProvider.Chosen c = WorkerStructureProvider.resolveForRoad(null, null, key, Direction.SOUTH);
        if (c == null || c.width <= 0 || c.height <= 0 || c.depth <= 0) return false;
        ListTag blocks = c.nbt.m_128437_("blocks", 10);
        for (int i = 0; i < blocks.size(); i++) {
            CompoundTag b = blocks.m_128728_(i);
            int x = b.m_128451_("x"), y = b.m_128451_("y"), z = b.m_128451_("z");
            if (x < 0 || y < 0 || z < 0 || x >= c.width || y >= c.height || z >= c.depth) return false;
        }
        return blocks.size() > 0 && (!WorkerStructureProvider.connectionColumns(BlockPos.m_122022_(0L), c).isEmpty()
                || walkIn(c.width, c.depth, blocks));
    }

    /** An open doorway: from the template's edge, through columns free on the two layers above the floor, in under its roof. */
    private static boolean walkIn(int w, int d, ListTag blocks) {
        boolean[][] wall = new boolean[w][d], roof = new boolean[w][d], seen = new boolean[w][d];
        for (int i = 0; i < blocks.size(); i++) {
            CompoundTag b = blocks.m_128728_(i);
            int y = b.m_128451_("y");
            if (y == 0 || b.m_128461_("block").equals("minecraft:air")) continue;
            (y <= 2 ? wall : roof)[b.m_128451_("x")][b.m_128451_("z")] = true;
        }
        Deque<int[]> todo = new ArrayDeque<>();
        for (int x = 0; x < w; x++) for (int z = 0; z < d; z++) if (x == 0 || z == 0 || x == w - 1 || z == d - 1) todo.add(new int[]{x, z});
        while (!todo.isEmpty()) {
            int[] p = todo.poll();
            int x = p[0], z = p[1];
            if (x < 0 || z < 0 || x >= w || z >= d || wall[x][z] || seen[x][z]) continue;
            if (roof[x][z]) return true;
            seen[x][z] = true;
            todo.addAll(List.of(new int[]{x + 1, z}, new int[]{x - 1, z}, new int[]{x, z + 1}, new int[]{x, z - 1}));
        }
        return false;
    }
}
