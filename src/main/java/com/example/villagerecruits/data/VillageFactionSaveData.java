/*
 * Serializes every faction held by VillageFactionManager, together with the chunks already handled
 * by the tower spawner and the UUIDs of recruits of deleted factions. Faction state is static and
 * global: saving reads it and load wipes and rebuilds it, both under
 * VillageFactionManager.FACTION_LOCK. generatedChunks and deletedRecruits, by contrast, live on
 * the instance. write and read are a mirror pair, so a field added to one must be added to the
 * other. packUuids and unpackUuids are public and shared with other save classes.
 */
package com.example.villagerecruits.data;

import com.example.villagerecruits.economy.materials.ResourceFamily;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Every {@link VillageFaction} of {@link VillageFactionManager}, plus the chunks whose
 * tower spawner already ran. Stored on the overworld: the faction map is global.
 */
public class VillageFactionSaveData extends SavedData {

    public static final String DATA_NAME = "village_factions";

    /** "cx,cz" of chunks whose tower spawner already ran. */
    public final Set<String> generatedChunks = new HashSet<>();

    /** Unloaded recruits of deleted factions, discarded when they join the level. */
    public final Set<UUID> deletedRecruits = new HashSet<>();

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag list = new ListTag();
        synchronized (VillageFactionManager.FACTION_LOCK) {
            for (VillageFaction f : VillageFactionManager.getFactions().values()) list.add(write(f));
        }
        tag.m_128365_("Factions", list);
        // Each "cx,cz" string is packed into one long, with cx in the high 32 bits and cz in the
        // low 32. For example, "3,-1" gives 3 << 32 OR 0xFFFFFFFF, which is 0x00000003FFFFFFFF.
        // The mask stops a negative cz from sign-extending over cx.
        long[] chunks = new long[generatedChunks.size()];
        int i = 0;
        for (String k : generatedChunks) {
            String[] xz = k.split(",");
            chunks[i++] = ((long) Integer.parseInt(xz[0]) << 32) | (Integer.parseInt(xz[1]) & 0xFFFFFFFFL);
        }
        tag.m_128388_("GeneratedChunks", chunks);
        tag.m_128388_("DeletedRecruits", packUuids(deletedRecruits));
        return tag;
    }

    private static CompoundTag write(VillageFaction f) {
        CompoundTag t = new CompoundTag();
        t.m_128359_("Id", f.id);
        // Center and RootBed are omitted when null, and read leaves those fields untouched when
        // the key is absent.
        if (f.center != null) t.m_128356_("Center", f.center.m_121878_());
        if (f.rootBed != null) t.m_128356_("RootBed", f.rootBed.m_121878_());
        t.m_128379_("CenterLocked", f.centerLocked);
        t.m_128379_("Roads", f.roadsGenerated);
        t.m_128388_("Centers", f.additionalCenters.stream().mapToLong(BlockPos::m_121878_).toArray());
        t.m_128388_("Recruits", packUuids(f.recruits));
        // These three maps become name-to-int compounds. read restores materials and pending
        // materials only for names of current ResourceFamily constants, so entries under any other
        // name are dropped.
        t.m_128365_("Materials", ints(f.materials));
        t.m_128365_("PendingMaterials", ints(f.pendingMaterials));
        t.m_128365_("Ores", ints(f.oreCounts));
        // Pending recruits as (centre key, count) pairs.
        long[] pending = new long[f.pendingRecruits.size() * 2];
        int i = 0;
        for (Map.Entry<Long, Integer> e : f.pendingRecruits.entrySet()) {
            pending[i++] = e.getKey();
            // The count is widened to long, and read narrows it back with an int cast.
            pending[i++] = e.getValue();
        }
        t.m_128388_("PendingRecruits", pending);
        t.m_128405_("Economy", f.economyPoints);
        t.m_128405_("Expansion", f.expansionPoints);
        if (f.specialType != null) t.m_128359_("SpecialType", f.specialType);
        if (f.specialName != null) t.m_128359_("SpecialName", f.specialName);
        return t;
    }

    /** Each UUID as two longs: most, then least significant bits. */
    public static long[] packUuids(Collection<UUID> ids) {
        // Two slots are used per id, so an empty collection yields an empty array.
        long[] flat = new long[ids.size() * 2];
        int i = 0;
        for (UUID u : ids) {
            flat[i++] = u.getMostSignificantBits();
            flat[i++] = u.getLeastSignificantBits();
        }
        return flat;
    }

    public static void unpackUuids(long[] flat, Collection<UUID> into) {
        // The bound i + 1 < length ignores a trailing odd element instead of reading past the end.
        for (int i = 0; i + 1 < flat.length; i += 2) into.add(new UUID(flat[i], flat[i + 1]));
    }

    private static CompoundTag ints(Map<?, Integer> map) {
        CompoundTag t = new CompoundTag();
        // Enum keys use name(), which is the form read looks up with ResourceFamily.name(); other
        // keys, such as the ore strings, use toString().
        map.forEach((k, v) -> t.m_128405_(k instanceof Enum<?> e ? e.name() : k.toString(), v));
        return t;
    }

    private static void read(CompoundTag t, VillageFaction f) {
        if (t.m_128441_("Center")) f.center = BlockPos.m_122022_(t.m_128454_("Center"));
        if (t.m_128441_("RootBed")) f.rootBed = BlockPos.m_122022_(t.m_128454_("RootBed"));
        f.centerLocked = t.m_128471_("CenterLocked");
        f.roadsGenerated = t.m_128471_("Roads");
        // Collections are added to rather than replaced, so read relies on receiving a faction
        // freshly created after the map was cleared.
        for (long c : t.m_128467_("Centers")) f.additionalCenters.add(BlockPos.m_122022_(c));
        unpackUuids(t.m_128467_("Recruits"), f.recruits);
        CompoundTag mat = t.m_128469_("Materials"), pend = t.m_128469_("PendingMaterials");
        for (ResourceFamily rf : ResourceFamily.values()) {
            if (mat.m_128441_(rf.name())) f.materials.put(rf, mat.m_128451_(rf.name()));
            if (pend.m_128441_(rf.name())) f.pendingMaterials.put(rf, pend.m_128451_(rf.name()));
        }
        CompoundTag ores = t.m_128469_("Ores");
        for (String k : ores.m_128431_()) f.oreCounts.put(k, ores.m_128451_(k));
        long[] pending = t.m_128467_("PendingRecruits");
        for (int i = 0; i + 1 < pending.length; i += 2) f.pendingRecruits.put(pending[i], (int) pending[i + 1]);
        f.economyPoints = t.m_128451_("Economy");
        f.expansionPoints = t.m_128451_("Expansion");
        if (t.m_128441_("SpecialType")) f.specialType = t.m_128461_("SpecialType");
        if (t.m_128441_("SpecialName")) f.specialName = t.m_128461_("SpecialName");
    }

    /** Replaces the manager's factions with the saved ones. */
    public static VillageFactionSaveData load(CompoundTag tag) {
        VillageFactionSaveData data = new VillageFactionSaveData();
        ListTag list = tag.m_128437_("Factions", 10);
        synchronized (VillageFactionManager.FACTION_LOCK) {
            // The map is cleared and the saved factions are recreated by Id through getOrCreate
            // inside the lock, so code that also takes FACTION_LOCK does not see a half-filled
            // map.
            VillageFactionManager.getFactions().clear();
            for (int i = 0; i < list.size(); i++) {
                CompoundTag t = list.m_128728_(i);
                read(t, VillageFactionManager.getOrCreate(t.m_128461_("Id")));
            }
        }
        // The arithmetic shift plus the int cast restores cx, and the plain int cast keeps the low
        // 32 bits as cz, so 0x00000003FFFFFFFF becomes "3,-1".
        for (long c : tag.m_128467_("GeneratedChunks")) data.generatedChunks.add((int) (c >> 32) + "," + (int) c);
        unpackUuids(tag.m_128467_("DeletedRecruits"), data.deletedRecruits);
        return data;
    }

    /** The overworld's instance, loading it on first use. Factions minted before it are kept. */
    public static VillageFactionSaveData get(ServerLevel level) {
        ServerLevel overworld = level.m_7654_().m_129783_();
        // The asking level's storage is used when m_129783_ returns null.
        return (overworld != null ? overworld : level).m_8895_().m_164861_(
                VillageFactionSaveData::load, VillageFactionSaveData::new, DATA_NAME);
    }
}
