/*
 * Holds the list of pending settlements and round-trips it through a list of compounds. Each entry
 * records the founding faction, the target position, the ready time and the settler UUIDs. Settler
 * ids are packed with VillageFactionSaveData.packUuids and unpacked with unpackUuids, so both
 * classes share one layout. Callers read and change the public pending list directly;
 * hasPendingFor is the only query the class provides.
 */
package com.example.villagerecruits.data;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/** Settlements under way: the site, when it is founded, and the settlers whose death stops it. */
public class VillageExpansionData extends SavedData {

    public static final String DATA_NAME = "village_expansions";

    public static class Pending {
        public final String factionID;
        public final BlockPos target;
        public final long readyTime;
        public final Set<UUID> settlers;
        /** Last countdown message (not saved). */
        public long lastNotifyTick;

        /**
         * The settlers are copied into a new HashSet, so later changes to the caller's collection
         * do not reach this entry, and duplicate ids collapse into one.
         */
        public Pending(String factionID, BlockPos target, long readyTime, Collection<UUID> settlers) {
            this.factionID = factionID;
            this.target = target;
            this.readyTime = readyTime;
            this.settlers = new HashSet<>(settlers);
        }

        public Pending(String factionID, BlockPos target, long readyTime) {
            // Builds an entry with an empty settler set.
            this(factionID, target, readyTime, Set.of());
        }
    }

    public final List<Pending> pending = new ArrayList<>();

    /**
     * A linear scan over pending: it returns true at the first entry of factionId and false on an
     * empty list.
     */
    public boolean hasPendingFor(String factionId) {
        for (Pending p : pending) {
            if (p.factionID.equals(factionId)) return true;
        }
        return false;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag list = new ListTag();
        for (Pending p : pending) {
            CompoundTag t = new CompoundTag();
            t.m_128359_("Faction", p.factionID);
            t.m_128356_("Target", p.target.m_121878_());
            t.m_128356_("Ready", p.readyTime);
            // lastNotifyTick is not written, so a loaded entry starts it at 0.
            t.m_128388_("Settlers", VillageFactionSaveData.packUuids(p.settlers));
            list.add(t);
        }
        tag.m_128365_("Pending", list);
        return tag;
    }

    public static VillageExpansionData load(CompoundTag tag) {
        VillageExpansionData data = new VillageExpansionData();
        ListTag list = tag.m_128437_("Pending", 10);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag t = list.m_128728_(i);
            Set<UUID> settlers = new HashSet<>();
            // Settlers are unpacked into a temporary set, which the Pending constructor then
            // copies.
            VillageFactionSaveData.unpackUuids(t.m_128467_("Settlers"), settlers);
            data.pending.add(new Pending(t.m_128461_("Faction"), BlockPos.m_122022_(t.m_128454_("Target")),
                    t.m_128454_("Ready"), settlers));
        }
        return data;
    }

    /** Stored on the overworld. */
    public static VillageExpansionData get(ServerLevel level) {
        return level.m_7654_().m_129783_().m_8895_().m_164861_(
                VillageExpansionData::load, VillageExpansionData::new, DATA_NAME);
    }
}
