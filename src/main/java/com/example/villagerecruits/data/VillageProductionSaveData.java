/*
 * Saves each site in the static VillageProductionManager.SITES map as a compound and restores it
 * on load, keyed again by its anchor position. load does not clear SITES first, and the supplier
 * that get uses for a fresh world leaves SITES unchanged. The optional UUIDs, structure key and
 * chest offsets are written only when set and read only when present.
 */
package com.example.villagerecruits.data;

import com.example.villagerecruits.structures.production.ProductionSubtype;
import com.example.villagerecruits.structures.production.VillageProductionManager;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/** Persists the production-site registry (VillageProductionManager.SITES), runtime fields aside. */
public class VillageProductionSaveData extends SavedData {

    public static final String DATA_NAME = "village_production";

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag list = new ListTag();
        for (VillageProductionManager.Site s : VillageProductionManager.SITES.values()) {
            CompoundTag t = new CompoundTag();
            // factionId, center, anchor and subtype are written without null checks, so every
            // registered site needs them set.
            t.m_128359_("faction", s.factionId);
            t.m_128356_("center", s.center.m_121878_());
            t.m_128356_("anchor", s.anchor.m_121878_());
            t.m_128359_("subtype", s.subtype.name());
            if (s.workerId != null) t.m_128362_("worker", s.workerId);
            if (s.areaId != null) t.m_128362_("area", s.areaId);
            if (s.storageId != null) t.m_128362_("storage", s.storageId);
            t.m_128356_("deadSince", s.workerDeadSince);
            t.m_128356_("lastLoaded", s.lastLoadedTick);
            t.m_128405_("rot", s.rotationDeg);
            if (s.structureKey != null) t.m_128359_("key", s.structureKey);
            if (s.chestRel != null) {
                // The chestRel ints are widened into a long array, and load casts each one back to
                // int, so the values round-trip unchanged.
                long[] rel = new long[s.chestRel.length];
                for (int i = 0; i < rel.length; i++) rel[i] = s.chestRel[i];
                t.m_128388_("chest", rel);
            }
            list.add(t);
        }
        tag.m_128365_("Sites", list);
        return tag;
    }

    /** Adds the saved sites; a site registered before the load keeps its live entry. */
    public static VillageProductionSaveData load(CompoundTag tag) {
        ListTag list = tag.m_128437_("Sites", 10);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag t = list.m_128728_(i);
            VillageProductionManager.Site s = new VillageProductionManager.Site();
            try {
                // valueOf on the stored name throws when that subtype is no longer in
                // ProductionSubtype, before any other field is read.
                s.subtype = ProductionSubtype.valueOf(t.m_128461_("subtype"));
            } catch (IllegalArgumentException e) {
                continue; // unknown subtype: drop the site
            }
            s.factionId = t.m_128461_("faction");
            s.center = BlockPos.m_122022_(t.m_128454_("center"));
            s.anchor = BlockPos.m_122022_(t.m_128454_("anchor"));
            // Each UUID read is guarded by m_128403_, so an absent worker, area or storage stays
            // null.
            if (t.m_128403_("worker")) s.workerId = t.m_128342_("worker");
            if (t.m_128403_("area")) s.areaId = t.m_128342_("area");
            if (t.m_128403_("storage")) s.storageId = t.m_128342_("storage");
            s.workerDeadSince = t.m_128454_("deadSince");
            s.lastLoadedTick = t.m_128454_("lastLoaded");
            s.rotationDeg = t.m_128451_("rot");
            if (t.m_128441_("key")) s.structureKey = t.m_128461_("key");
            if (t.m_128441_("chest")) {
                long[] rel = t.m_128467_("chest");
                s.chestRel = new int[rel.length];
                for (int j = 0; j < rel.length; j++) s.chestRel[j] = (int) rel[j];
            }
            // putIfAbsent keeps a live site already registered at the same anchor, and when two
            // saved sites share one anchor the first one read wins.
            VillageProductionManager.SITES.putIfAbsent(s.anchor, s);
        }
        // The returned instance carries no data, since the sites live only in SITES.
        return new VillageProductionSaveData();
    }

    /** The overworld's instance, whichever level asks. */
    public static VillageProductionSaveData get(ServerLevel level) {
        return level.m_7654_().m_129783_().m_8895_().m_164861_(
                VillageProductionSaveData::load, VillageProductionSaveData::new, DATA_NAME);
    }
}
