package com.example.villagerecruits.economy.materials;

import com.example.villagerecruits.data.PlayerStorageChestSaveData;
import com.example.villagerecruits.faction.VillageFaction;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.ChestBlock;

/** Storage chests (packed positions) by village centre key, counted in its physical stock; saved by PlayerStorageChestSaveData. */
public final class PlayerStorageChest {

    private PlayerStorageChest() {
    }

    public static final Map<Long, Set<Long>> BY_CENTER = new HashMap<>();
    private static final Map<Long, Long> CENTER_OF = new HashMap<>();

    /** Registers a chest for the village at {@code center}; its current contents join the stock. */
    public static void add(ServerLevel level, BlockPos center, BlockPos chestPos) {
        if (level == null || center == null || chestPos == null) return;
        PlayerStorageChestSaveData data = PlayerStorageChestSaveData.get(level); // loaded before the change
        if (!put(VillageFaction.centerKey(center), chestPos.m_121878_())) return;
        if (level.m_46749_(chestPos) && level.m_7702_(chestPos) instanceof Container c) {
            VillagePhysicalStock.countFromZero(c);
        }
        data.m_77762_();
    }

    /** Puts a chest under a centre key (moving it off any other centre); false if it was already there. */
    public static boolean put(long centerKey, long chest) {
        Long old = CENTER_OF.put(chest, centerKey);
        if (old != null && old != centerKey) chestsOf(old).remove(chest);
        return BY_CENTER.computeIfAbsent(centerKey, k -> new HashSet<>()).add(chest);
    }

    /** Forgets a chest that is no longer a container. */
    static void remove(ServerLevel level, long chest) {
        PlayerStorageChestSaveData data = PlayerStorageChestSaveData.get(level);
        Long key = CENTER_OF.remove(chest);
        if (key == null) return;
        chestsOf(key).remove(chest);
        data.m_77762_();
    }

    public static void clear() {
        BY_CENTER.clear();
        CENTER_OF.clear();
    }

    /** The adjacent half of a double chest, or null for a single chest. */
    public static BlockPos otherHalf(ServerLevel level, BlockPos pos) {
        Block block = level.m_8055_(pos).m_60734_();
        if (!(block instanceof ChestBlock)) return null;
        for (Direction d : Direction.Plane.HORIZONTAL) {
            BlockPos p = pos.m_121945_(d);
            if (level.m_46749_(p) && level.m_8055_(p).m_60713_(block)) return p;
        }
        return null;
    }

    /** Centre key a chest is registered under, or null. */
    public static Long centerKeyOf(long chestPosAsLong) {
        return CENTER_OF.get(chestPosAsLong);
    }

    /** Packed chest positions of a centre (never null). */
    public static Set<Long> chestsOf(long centerKey) {
        Set<Long> s = BY_CENTER.get(centerKey);
        return s != null ? s : new HashSet<>();
    }
}
