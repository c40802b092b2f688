/*
 * Saves and restores the village builder state, which lives in two static maps on
 * VillageBuilderManager: builder records and in-flight worker jobs, both keyed by center position.
 * The save method writes both maps into "Builders" and "Jobs" lists. load clears the maps and
 * refills them from those lists, then returns an empty holder object. get goes through the level's
 * data storage under DATA_NAME, so the maps are only refilled when stored data exists.
 */
package com.example.villagerecruits.data;

import com.example.villagerecruits.structures.workers.VillageBuilderManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.saveddata.SavedData;

/** Persists the per-center builder records and worker jobs (in-flight construction). */
public class VillageBuilderSaveData extends SavedData {

    /**
     * Storage name that get looks this data up by; stored data written under another name is not
     * read back.
     */
    public static final String DATA_NAME = "village_builders";

    /**
     * Reads nothing from this object, only the two static manager maps; each BlockPos key is split
     * into cx/cy/cz ints because tags cannot hold a position as one value.
     */
    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag list = new ListTag();
        for (Map.Entry<BlockPos, VillageBuilderManager.BuilderRecord> e : VillageBuilderManager.BUILDERS.entrySet()) {
            BlockPos c = e.getKey();
            VillageBuilderManager.BuilderRecord r = e.getValue();
            CompoundTag t = new CompoundTag();
            t.m_128405_("cx", c.m_123341_());
            t.m_128405_("cy", c.m_123342_());
            t.m_128405_("cz", c.m_123343_());
            // A null builder id is left out, and load then leaves builderId unset rather than
            // reading a missing key.
            if (r.builderId != null) t.m_128362_("id", r.builderId);
            t.m_128356_("dead", r.deadSinceTick);
            list.add(t);
        }
        tag.m_128365_("Builders", list);

        ListTag jobs = new ListTag();
        for (Map.Entry<BlockPos, VillageBuilderManager.WorkerJob> e : VillageBuilderManager.WORKER_JOBS.entrySet()) {
            BlockPos c = e.getKey();
            VillageBuilderManager.WorkerJob j = e.getValue();
            CompoundTag t = new CompoundTag();
            t.m_128405_("cx", c.m_123341_()); t.m_128405_("cy", c.m_123342_()); t.m_128405_("cz", c.m_123343_());
            if (j.buildAreaId != null) t.m_128362_("area", j.buildAreaId);
            ListTag items = new ListTag();
            // Null and empty stacks are dropped, so a reloaded pending list can be shorter than
            // the one saved.
            for (ItemStack s : j.pending) {
                if (s != null && !s.m_41619_()) items.add(s.m_41739_(new CompoundTag()));
            }
            t.m_128365_("pending", items);
            if (j.structureKey != null) t.m_128359_("key", j.structureKey);
            // The slot position is written whole or not at all, which is why load tests only "sx"
            // before reading all three.
            if (j.slotPos != null) {
                t.m_128405_("sx", j.slotPos.m_123341_());
                t.m_128405_("sy", j.slotPos.m_123342_());
                t.m_128405_("sz", j.slotPos.m_123343_());
            }
            // Rotation is always written; load falls back to -1 only for a tag that lacks "rot".
            t.m_128405_("rot", j.rotationDeg);
            // Integer.MIN_VALUE marks an unset floor and is not stored; on load a missing "fy"
            // leaves floorY at whatever the WorkerJob constructor gives it.
            if (j.floorY != Integer.MIN_VALUE) t.m_128405_("fy", j.floorY);
            jobs.add(t);
        }
        tag.m_128365_("Jobs", jobs);
        return tag;
    }

    public static VillageBuilderSaveData load(CompoundTag tag) {
        VillageBuilderSaveData data = new VillageBuilderSaveData();

        // Clearing first makes the maps hold exactly what this tag contains, with nothing left
        // over from before.
        VillageBuilderManager.BUILDERS.clear();
        ListTag list = tag.m_128437_("Builders", 10);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag t = list.m_128728_(i);
            BlockPos c = new BlockPos(t.m_128451_("cx"), t.m_128451_("cy"), t.m_128451_("cz"));
            VillageBuilderManager.BuilderRecord r = new VillageBuilderManager.BuilderRecord();
            if (t.m_128403_("id")) r.builderId = t.m_128342_("id");
            r.deadSinceTick = t.m_128454_("dead");
            VillageBuilderManager.BUILDERS.put(c, r);
        }

        VillageBuilderManager.WORKER_JOBS.clear();
        ListTag jobs = tag.m_128437_("Jobs", 10);
        for (int i = 0; i < jobs.size(); i++) {
            CompoundTag t = jobs.m_128728_(i);
            BlockPos c = new BlockPos(t.m_128451_("cx"), t.m_128451_("cy"), t.m_128451_("cz"));
            UUID area = t.m_128403_("area") ? t.m_128342_("area") : null;
            List<ItemStack> pending = new ArrayList<>();
            ListTag items = t.m_128437_("pending", 10);
            for (int j = 0; j < items.size(); j++) {
                ItemStack s = ItemStack.m_41712_(items.m_128728_(j));
                // Stacks that read back empty are skipped, matching the filter applied when
                // saving.
                if (!s.m_41619_()) pending.add(s);
            }
            VillageBuilderManager.WorkerJob job =
                    new VillageBuilderManager.WorkerJob(area, pending);
            if (t.m_128441_("key")) job.structureKey = t.m_128461_("key");
            if (t.m_128441_("sx")) job.slotPos = new BlockPos(t.m_128451_("sx"), t.m_128451_("sy"), t.m_128451_("sz"));
            job.rotationDeg = t.m_128441_("rot") ? t.m_128451_("rot") : -1;
            if (t.m_128441_("fy")) job.floorY = t.m_128451_("fy");
            VillageBuilderManager.WORKER_JOBS.put(c, job);
        }
        return data;
    }

    /**
     * Runs load when data is stored under DATA_NAME and otherwise the no-argument constructor,
     * which leaves the static maps untouched.
     */
    public static VillageBuilderSaveData get(ServerLevel level) {
        return level.m_8895_().m_164861_(
                VillageBuilderSaveData::load,
                VillageBuilderSaveData::new,
                DATA_NAME
        );
    }
}
