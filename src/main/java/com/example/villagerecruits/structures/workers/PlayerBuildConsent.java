package com.example.villagerecruits.structures.workers;

import com.example.villagerecruits.data.PlayerBuildConsentSaveData;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

/**
 * Per-player-village toggle for whether the Worker system is allowed to autonomously
 * grow (build up) a player-founded settlement. Player villages default to OFF; AI
 * villages are unaffected and always build up.
 * <p>
 * Keyed by {@link VillageFaction#centerKey} (long).
 */
public final class PlayerBuildConsent {

    private PlayerBuildConsent() {
    }

    /**
     * Enabled centers. In-memory cache for fast lookups; persisted across restarts via
     * {@link PlayerBuildConsentSaveData} (mirrored here when loaded / toggled).
     * {@link #set} marks the save data dirty.
     */
    public static final Set<Long> ENABLED = new HashSet<>();

    /** True if this faction is a player/outpost settlement (auto-build denied by default). */
    public static boolean isPlayerFaction(String factionId) {
        return factionId != null && !VillageFactionManager.isAiVillageFaction(factionId);
    }

    /**
     * True if the Worker system should autonomously *build up* this village right now:
     * AI villages always; player villages only when explicitly consented.
     */
    public static boolean allowsBuilding(ServerLevel level, VillageFaction faction, BlockPos center) {
        if (faction == null || center == null) {
            return false;
        }
        if (!isPlayerFaction(faction.id)) {
            return true;
        }
        return isEnabled(level, center);
    }

    /** Whether the owner of this player village has consented to autonomous building. */
    public static boolean isEnabled(ServerLevel level, BlockPos center) {
        if (center == null) {
            return false;
        }
        // Ensure the cache is hydrated from SavedData on first access for this level.
        PlayerBuildConsentSaveData.get(level);
        return ENABLED.contains(VillageFaction.centerKey(center));
    }

    public static void set(ServerLevel level, BlockPos center, boolean enabled) {
        if (center == null) {
            return;
        }
        PlayerBuildConsentSaveData data
                = PlayerBuildConsentSaveData.get(level);
        long key = VillageFaction.centerKey(center);
        boolean changed = enabled ? ENABLED.add(key) : ENABLED.remove(key);
        if (changed) {
            data.m_77762_();
        }
    }
}
