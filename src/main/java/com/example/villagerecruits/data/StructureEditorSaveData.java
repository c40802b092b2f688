/*
 * Saves and restores two static registries changed by the structure editor:
 * WorkerStructureProvider.SAVED, which holds template compounds by key, and
 * StructureMetaStore.OVERRIDES, which holds boolean flags by key. When a level that passes the
 * m_46472_ check loads, get runs. It either loads the saved tag into those registries or, for a
 * world without saved edits, resets them. Unloading any level resets them as well. Both load and
 * the fresh-data supplier call reset before anything else.
 */
package com.example.villagerecruits.data;

import com.example.villagerecruits.structures.meta.StructureMetaStore;
import com.example.villagerecruits.structures.workers.WorkerStructureProvider;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Persists the structure editor's changes: WorkerStructureProvider.SAVED templates and StructureMetaStore.OVERRIDES. */
@Mod.EventBusSubscriber(modid = "village_recruits")
public class StructureEditorSaveData extends SavedData {

    public static final String DATA_NAME = "village_structure_edits";

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        CompoundTag templates = new CompoundTag(), verified = new CompoundTag();
        // Templates are written as compounds and verified flags as booleans, each set in its own
        // sub-compound so that the two key spaces cannot collide.
        WorkerStructureProvider.SAVED.forEach(templates::m_128365_);
        StructureMetaStore.OVERRIDES.forEach(verified::m_128379_);
        tag.m_128365_("Templates", templates);
        tag.m_128365_("Verified", verified);
        return tag;
    }

    public static StructureEditorSaveData load(CompoundTag tag) {
        reset();
        CompoundTag templates = tag.m_128469_("Templates"), verified = tag.m_128469_("Verified");
        for (String k : templates.m_128431_()) WorkerStructureProvider.SAVED.put(k, templates.m_128469_(k));
        for (String k : verified.m_128431_()) StructureMetaStore.OVERRIDES.put(k, verified.m_128471_(k));
        return new StructureEditorSaveData();
    }

    /** The overworld's instance, whichever level asks; a fresh world starts with no edits. */
    public static StructureEditorSaveData get(ServerLevel level) {
        return level.m_7654_().m_129783_().m_8895_().m_164861_(StructureEditorSaveData::load, () -> {
            reset();
            return new StructureEditorSaveData();
        }, DATA_NAME);
    }

    /** Loaded with the overworld, before the builders choose. */
    @SubscribeEvent
    public static void onWorldLoad(LevelEvent.Load event) {
        // Only the level matching Level.f_46428_ triggers get, so other dimensions loading do not
        // reload or reset the registries.
        if (event.getLevel() instanceof ServerLevel level && level.m_46472_() == Level.f_46428_) get(level);
    }

    /** The edits belong to the world they were made in. */
    @SubscribeEvent
    public static void onWorldUnload(LevelEvent.Unload event) {
        // The unload of any level clears both registries, not only the unload of the level
        // filtered at load time.
        reset();
    }

    private static void reset() {
        WorkerStructureProvider.reset();
        StructureMetaStore.reset();
    }
}
