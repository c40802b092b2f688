/*
 * Keeps two independent per-player grant tables, one for breaking blocks and one for containers,
 * each keyed by a packed village center. Every read and write first fetches
 * PlayerVillagePermissionsSaveData from the store level, so saved grants are loaded into the
 * static maps before use. Writes call m_77762_ on that data only when a set really changed.
 */
package com.example.villagerecruits.faction;

import com.example.villagerecruits.data.PlayerVillagePermissionsSaveData;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

/**
 * Permessi nominali su UN villaggio.
 *
 * <p>Per-centro e per-giocatore. I due permessi sono SEPARATI e indipendenti: un giocatore
 * può avere la rottura blocchi senza i container, o viceversa.
 */
public final class PlayerVillagePermissions {

    /** centerKey packed → giocatori ammessi. */
    public static final Map<Long, Set<UUID>> BREAK_GRANTS = new HashMap<>();
    /**
     * A player can be in this map and not in BREAK_GRANTS, or the reverse. Both maps follow the
     * same shape rules enforced by set.
     */
    public static final Map<Long, Set<UUID>> CHEST_GRANTS = new HashMap<>();

    private PlayerVillagePermissions() {}

    /**
     * A null center counts as no grant. Otherwise the position is packed with
     * VillageFaction.centerKey, the same key that set uses, so lookups match writes.
     */
    public static boolean isBreakGranted(ServerLevel level, BlockPos center, UUID player) {
        if (center == null) return false;
        return isBreakGranted(level, VillageFaction.centerKey(center), player);
    }

    public static boolean isBreakGranted(ServerLevel level, long centerKey, UUID player) {
        // A null player is refused before the saved data is touched.
        if (player == null) return false;
        // Garantisce che i dati salvati siano caricati prima della lettura.
        PlayerVillagePermissionsSaveData.get(store(level));
        Set<UUID> set = BREAK_GRANTS.get(centerKey);
        // Both a missing center key and a player absent from the set yield false.
        return set != null && set.contains(player);
    }

    public static void setBreakGranted(ServerLevel level, BlockPos center, UUID player, boolean on) {
        set(level, BREAK_GRANTS, center, player, on);
    }

    public static boolean isChestGranted(ServerLevel level, BlockPos center, UUID player) {
        if (center == null) return false;
        return isChestGranted(level, VillageFaction.centerKey(center), player);
    }

    public static boolean isChestGranted(ServerLevel level, long centerKey, UUID player) {
        if (player == null) return false;
        PlayerVillagePermissionsSaveData.get(store(level));
        Set<UUID> set = CHEST_GRANTS.get(centerKey);
        return set != null && set.contains(player);
    }

    public static void setChestGranted(ServerLevel level, BlockPos center, UUID player, boolean on) {
        set(level, CHEST_GRANTS, center, player, on);
    }

    private static void set(ServerLevel level, Map<Long, Set<UUID>> target,
                            BlockPos center, UUID player, boolean on) {
        if (center == null || player == null) return;
        PlayerVillagePermissionsSaveData data = PlayerVillagePermissionsSaveData.get(store(level));
        long key = VillageFaction.centerKey(center);
        boolean changed;
        // add returns false when the player already holds the grant, so granting twice leaves
        // changed false and triggers no save call.
        if (on) changed = target.computeIfAbsent(key, k -> new HashSet<>()).add(player);
        else {
            Set<UUID> set = target.get(key);
            changed = set != null && set.remove(player);
            // An emptied set is removed, so an absent key always means no grants for that center.
            // Revoking a player who was never granted changes nothing.
            if (set != null && set.isEmpty()) target.remove(key);
        }
        // Only a real addition or removal calls m_77762_ on the saved data.
        if (changed) data.m_77762_();
    }

    private static ServerLevel store(ServerLevel level) {
        // Saved data is fetched from the level returned by m_7654_().m_129783_(). The caller's own
        // level is used only when that call returns null.
        ServerLevel overworld = level.m_7654_().m_129783_();
        return overworld != null ? overworld : level;
    }
}
