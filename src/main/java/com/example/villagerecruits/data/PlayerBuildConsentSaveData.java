package com.example.villagerecruits.data;

import com.example.villagerecruits.structures.workers.PlayerBuildConsent;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/** Persists PlayerBuildConsent.ENABLED: the centre keys of player villages that consent to building. */
public class PlayerBuildConsentSaveData extends SavedData {

    public static final String DATA_NAME = "village_build_consent";

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        tag.m_128388_("Enabled", PlayerBuildConsent.ENABLED.stream().mapToLong(Long::longValue).toArray());
        return tag;
    }

    public static PlayerBuildConsentSaveData load(CompoundTag tag) {
        PlayerBuildConsent.ENABLED.clear();
        for (long k : tag.m_128467_("Enabled")) PlayerBuildConsent.ENABLED.add(k);
        return new PlayerBuildConsentSaveData();
    }

    /** The overworld's instance, whichever level asks; a fresh world starts with no consent. */
    public static PlayerBuildConsentSaveData get(ServerLevel level) {
        return level.m_7654_().m_129783_().m_8895_().m_164861_(PlayerBuildConsentSaveData::load, () -> {
            PlayerBuildConsent.ENABLED.clear();
            return new PlayerBuildConsentSaveData();
        }, DATA_NAME);
    }
}
