package com.example.villagerecruits.diplomacy;

import com.example.villagerecruits.faction.VillageFaction;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

/**
 * One attacker per defended centre: an assault or siege locks the centre (by chunk column, so any Y
 * matches) for its owner. Locks lapse on their own unless refreshed, so a lost release cannot hold
 * a centre forever.
 */
public final class AttackLockManager {

    /** Ticks a lock holds without being refreshed. */
    private static final long LOCK_TICKS = 6000;

    private record Lock(String owner, long since) {}

    private static final Map<Long, Lock> LOCKS = new HashMap<>();

    private AttackLockManager() {}

    /** True while the centre is locked by anyone but attackerFactionId. */
    public static boolean isContestedByOther(ServerLevel level, BlockPos center, String attackerFactionId, long now) {
        Lock l = center == null ? null : LOCKS.get(VillageFaction.centerKey(center));
        return l != null && now - l.since < LOCK_TICKS && !l.owner.equals(attackerFactionId);
    }

    /** Locks (or refreshes) the centre for ownerId unless another owner holds it; true when held. */
    public static boolean lockIfFree(BlockPos center, String ownerId, long now) {
        if (center == null || ownerId == null) return false;
        long key = VillageFaction.centerKey(center);
        Lock l = LOCKS.get(key);
        if (l != null && now - l.since < LOCK_TICKS && !l.owner.equals(ownerId)) return false;
        LOCKS.put(key, new Lock(ownerId, now));
        return true;
    }

    public static void clear(BlockPos center) {
        if (center != null) LOCKS.remove(VillageFaction.centerKey(center));
    }

    public static void reset() {
        LOCKS.clear();
    }
}
