package com.example.villagerecruits.world;

import com.example.villagerecruits.faction.VillageFaction;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * Rate limit for actions that load chunks away from players (battles, settlements, rebellions,
 * tower bootstraps, builds). Actions whose every place lies near a player are never throttled.
 */
public final class OfflineActionThrottle {

    private OfflineActionThrottle() {}

    /** Least ticks between two starts anywhere, and between two starts at the same chunk column. */
    public enum Kind {
        WORLD(600L, 6000L), BUILD(100L, 1200L);

        final long gap, perPlace;

        Kind(long gap, long perPlace) {
            this.gap = gap;
            this.perPlace = perPlace;
        }
    }

    /** Horizontal blocks around a player within which nothing needs loading on purpose. */
    private static final double PLAYER_RANGE = 128.0;

    private static final Map<Kind, Long> LAST_START = new EnumMap<>(Kind.class);
    private static final Map<Kind, Map<Long, Long>> LAST_AT = new EnumMap<>(Kind.class);

    public static boolean canStart(ServerLevel level, Kind kind, BlockPos... positions) {
        long now = level.m_46467_();
        Long last = LAST_START.get(kind);
        if (last != null && last > now) { // a time from an earlier world: nothing resets this class on unload
            LAST_START.remove(kind);
            LAST_AT.remove(kind);
            last = null;
        }
        if (nearPlayers(level, positions)) return true;
        if (last != null && now - last < kind.gap) return false;
        Map<Long, Long> at = LAST_AT.getOrDefault(kind, Map.of());
        for (BlockPos p : positions) {
            Long t = p == null ? null : at.get(VillageFaction.centerKey(p));
            if (t != null && now - t < kind.perPlace) return false;
        }
        return true;
    }

    public static void noteStarted(ServerLevel level, Kind kind, BlockPos... positions) {
        long now = level.m_46467_();
        LAST_START.put(kind, now);
        Map<Long, Long> at = LAST_AT.computeIfAbsent(kind, k -> new HashMap<>());
        at.values().removeIf(t -> now - t >= kind.perPlace || t > now);
        for (BlockPos p : positions) {
            if (p != null) at.put(VillageFaction.centerKey(p), now);
        }
    }

    private static boolean nearPlayers(ServerLevel level, BlockPos[] positions) {
        double r2 = PLAYER_RANGE * PLAYER_RANGE;
        for (BlockPos p : positions) {
            if (p == null) continue;
            boolean near = false;
            for (ServerPlayer sp : level.m_6907_()) {
                double dx = sp.m_20185_() - p.m_123341_(), dz = sp.m_20189_() - p.m_123343_();
                if (dx * dx + dz * dz <= r2) { near = true; break; }
            }
            if (!near) return false;
        }
        return true;
    }
}
