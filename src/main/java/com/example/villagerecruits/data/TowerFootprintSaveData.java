/*
 * Writes the static TowerFootprint.BY_CENTER map, from centre key to footprint box, as a list of
 * compounds and rebuilds the map on load. load clears the map before refilling it. The supplier
 * that get uses for a world without saved data only constructs an instance and leaves BY_CENTER as
 * it was.
 */
package com.example.villagerecruits.data;

import com.example.villagerecruits.structures.TowerFootprint;

import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/** Persists TowerFootprint.BY_CENTER. */
public class TowerFootprintSaveData extends SavedData {

    public static final String DATA_NAME = "village_tower_footprints";

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag list = new ListTag();
        for (Map.Entry<Long, TowerFootprint.Print> e : TowerFootprint.BY_CENTER.entrySet()) {
            TowerFootprint.Print p = e.getValue();
            CompoundTag t = new CompoundTag();
            t.m_128356_("center", e.getKey());
            // Short keys are used: x holds minX, y holds baseY, z holds minZ, and sx, sy and sz
            // hold the three sizes.
            t.m_128405_("x", p.minX());
            t.m_128405_("y", p.baseY());
            t.m_128405_("z", p.minZ());
            t.m_128405_("sx", p.sizeX());
            t.m_128405_("sy", p.sizeY());
            t.m_128405_("sz", p.sizeZ());
            list.add(t);
        }
        tag.m_128365_("Towers", list);
        return tag;
    }

    public static TowerFootprintSaveData load(CompoundTag tag) {
        TowerFootprint.BY_CENTER.clear();
        ListTag list = tag.m_128437_("Towers", 10);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag t = list.m_128728_(i);
            // Coordinates go to the Print constructor in the order x, z, y, followed by sx, sy,
            // sz; keep this order in step with that constructor's parameters whenever either one
            // changes.
            TowerFootprint.BY_CENTER.put(t.m_128454_("center"), new TowerFootprint.Print(t.m_128451_("x"),
                    t.m_128451_("z"), t.m_128451_("y"), t.m_128451_("sx"), t.m_128451_("sy"), t.m_128451_("sz")));
        }
        return new TowerFootprintSaveData();
    }

    /** The overworld's instance, whichever level asks. */
    public static TowerFootprintSaveData get(ServerLevel level) {
        return level.m_7654_().m_129783_().m_8895_().m_164861_(
                TowerFootprintSaveData::load, TowerFootprintSaveData::new, DATA_NAME);
    }
}
