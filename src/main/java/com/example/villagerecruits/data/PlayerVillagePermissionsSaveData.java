/*
 * Saves and restores the break and chest grant maps of PlayerVillagePermissions, both keyed by a
 * village center long and holding sets of player UUIDs. The savedata object itself holds no
 * fields. toList flattens one map into a list of entries, loadInto clears a map and refills it
 * from such a list, and load applies loadInto to both maps. get clears both maps when no stored
 * data exists.
 */
package com.example.villagerecruits.data;

import com.example.villagerecruits.faction.PlayerVillagePermissions;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/** World savedata for the per-village grant lists
 *  ({@link PlayerVillagePermissions#BREAK_GRANTS} and
 *  {@link PlayerVillagePermissions#CHEST_GRANTS}). */
public class PlayerVillagePermissionsSaveData extends SavedData {

    public static final String DATA_NAME = "village_permissions";

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        tag.m_128365_("BreakGrants", toList(PlayerVillagePermissions.BREAK_GRANTS));
        tag.m_128365_("ChestGrants", toList(PlayerVillagePermissions.CHEST_GRANTS));
        return tag;
    }

    private static ListTag toList(Map<Long, Set<UUID>> grants) {
        ListTag list = new ListTag();
        for (Map.Entry<Long, Set<UUID>> e : grants.entrySet()) {
            Set<UUID> players = e.getValue();
            if (players == null || players.isEmpty()) continue;
            CompoundTag entry = new CompoundTag();
            entry.m_128356_("Center", e.getKey());
            // Each UUID is stored as two longs: most, then least significant bits.
            long[] flat = new long[players.size() * 2];
            int i = 0;
            for (UUID u : players) {
                flat[i++] = u.getMostSignificantBits();
                flat[i++] = u.getLeastSignificantBits();
            }
            // Three players give a six-long array: the most and then the least significant bits of
            // the first UUID, followed by the same pair for the second and third.
            entry.m_128388_("Players", flat);
            list.add(entry);
        }
        return list;
    }

    private static void loadInto(ListTag list, Map<Long, Set<UUID>> grants) {
        // Clearing first means grants absent from the tag do not survive from earlier state.
        grants.clear();
        for (Tag t : list) {
            // Non-compound elements are skipped, and an entry whose Players array yields no UUID
            // adds nothing because empty sets are never put.
            if (!(t instanceof CompoundTag entry)) continue;
            long center = entry.m_128454_("Center");
            long[] flat = entry.m_128467_("Players");
            Set<UUID> players = new HashSet<>();
            // The i + 1 bound reads whole pairs only. A five-long array yields two UUIDs and
            // ignores the last long.
            for (int i = 0; i + 1 < flat.length; i += 2) {
                players.add(new UUID(flat[i], flat[i + 1]));
            }
            if (!players.isEmpty()) grants.put(center, players);
        }
    }

    public static PlayerVillagePermissionsSaveData load(CompoundTag tag) {
        loadInto(tag.m_128437_("BreakGrants", 10),
            PlayerVillagePermissions.BREAK_GRANTS);
        loadInto(tag.m_128437_("ChestGrants", 10),
            PlayerVillagePermissions.CHEST_GRANTS);
        return new PlayerVillagePermissionsSaveData();
    }

    public static PlayerVillagePermissionsSaveData get(ServerLevel level) {
        return level.m_8895_().m_164861_(
            PlayerVillagePermissionsSaveData::load,
            () -> {
                PlayerVillagePermissions.BREAK_GRANTS.clear();
                PlayerVillagePermissions.CHEST_GRANTS.clear();
                return new PlayerVillagePermissionsSaveData();
            }, DATA_NAME);
    }
}
