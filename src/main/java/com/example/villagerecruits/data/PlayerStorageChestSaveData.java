/*
 * Mirrors the static PlayerStorageChest.BY_CENTER map, from centre key to a set of chest keys,
 * into a tag list and back. Saving writes one compound per centre. load clears the static registry
 * and refills it through PlayerStorageChest.put, and the supplier that get uses for a world with
 * no saved data clears it too. Either way, the previous world's chests do not leak into a newly
 * opened one. The instance holds no fields of its own: the data lives only in the static registry.
 */
package com.example.villagerecruits.data;

import com.example.villagerecruits.economy.materials.PlayerStorageChest;

import java.util.Map;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/** Persists PlayerStorageChest: the registered storage chests of each village centre. */
public class PlayerStorageChestSaveData extends SavedData {

    public static final String DATA_NAME = "village_storage_chests";

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag list = new ListTag();
        for (Map.Entry<Long, Set<Long>> e : PlayerStorageChest.BY_CENTER.entrySet()) {
            // Centres whose chest set has emptied are skipped, so they drop out of the save
            // instead of being written as empty arrays.
            if (e.getValue().isEmpty()) continue;
            CompoundTag t = new CompoundTag();
            t.m_128356_("center", e.getKey());
            t.m_128388_("chests", e.getValue().stream().mapToLong(Long::longValue).toArray());
            list.add(t);
        }
        tag.m_128365_("Centers", list);
        return tag;
    }

    public static PlayerStorageChestSaveData load(CompoundTag tag) {
        PlayerStorageChest.clear();
        ListTag list = tag.m_128437_("Centers", 10);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag t = list.m_128728_(i);
            // Each chest is re-added on its own under its centre, so put rebuilds the sets one
            // entry at a time.
            for (long c : t.m_128467_("chests")) PlayerStorageChest.put(t.m_128454_("center"), c);
        }
        return new PlayerStorageChestSaveData();
    }

    /** The overworld's instance, whichever level asks; a fresh world starts with no chests. */
    public static PlayerStorageChestSaveData get(ServerLevel level) {
        return level.m_7654_().m_129783_().m_8895_().m_164861_(PlayerStorageChestSaveData::load, () -> {
            PlayerStorageChest.clear();
            return new PlayerStorageChestSaveData();
        }, DATA_NAME);
    }
}
