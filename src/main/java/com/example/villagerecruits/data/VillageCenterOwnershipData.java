/*
 * Maps village centre positions to the id of the faction owning each, in insertion order, and
 * saves them as a list of Center/Owner compounds. setOwner removes every entry that shares the new
 * centre's key before adding the new one. getAll hands callers a read-only view of the live map.
 * get prefers the level from the server's m_129783_ and falls back to the asking level when that
 * is null.
 */
package com.example.villagerecruits.data;

import com.example.villagerecruits.faction.VillageFaction;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/** Registry of village centres and the faction owning each, one entry per chunk column. */
public class VillageCenterOwnershipData extends SavedData {

    public static final String DATA_NAME = "village_center_owners";

    private final Map<BlockPos, String> owners = new LinkedHashMap<>();

    /** Records the owner; replaces any entry in the same chunk column (centres arrive with differing Y). */
    public void setOwner(BlockPos center, String factionId) {
        if (center == null || factionId == null) return;
        long key = VillageFaction.centerKey(center);
        // A full scan is needed because the map is keyed by BlockPos while sameness is judged by
        // centerKey; a replaced owner also moves to the end of the insertion order.
        owners.keySet().removeIf(c -> VillageFaction.centerKey(c) == key);
        owners.put(center.m_7949_(), factionId);
        m_77762_();
    }

    public Map<BlockPos, String> getAll() {
        // The view reflects later setOwner calls, but callers cannot modify it through it.
        return Collections.unmodifiableMap(owners);
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag list = new ListTag();
        owners.forEach((c, owner) -> {
            CompoundTag t = new CompoundTag();
            t.m_128356_("Center", c.m_121878_());
            t.m_128359_("Owner", owner);
            list.add(t);
        });
        tag.m_128365_("Owners", list);
        return tag;
    }

    public static VillageCenterOwnershipData load(CompoundTag tag) {
        VillageCenterOwnershipData data = new VillageCenterOwnershipData();
        ListTag list = tag.m_128437_("Owners", 10);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag t = list.m_128728_(i);
            data.owners.put(BlockPos.m_122022_(t.m_128454_("Center")), t.m_128461_("Owner"));
        }
        return data;
    }

    /** Stored on the overworld, like the faction data. */
    public static VillageCenterOwnershipData get(ServerLevel level) {
        ServerLevel overworld = level.m_7654_().m_129783_();
        return (overworld != null ? overworld : level).m_8895_().m_164861_(
                VillageCenterOwnershipData::load, VillageCenterOwnershipData::new, DATA_NAME);
    }
}
