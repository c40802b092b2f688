package com.example.villagerecruits.world;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.TicketType;
import net.minecraft.util.Unit;
import net.minecraft.world.level.ChunkPos;

/**
 * Expiring chunk holds: keeps the chunks around a place loaded for a while with no player near.
 * A repeated hold on the same chunk extends it instead of stacking a second ticket.
 */
public final class VillageChunkLoader {

    private VillageChunkLoader() {}

    /** Chunks held around the chunk of the position (3x3). */
    private static final int RADIUS = 1;

    /** Level -> held chunk -> game time the hold ends. */
    private static final Map<ServerLevel, Map<ChunkPos, Long>> HOLDS = new HashMap<>();

    /** {@code reason} only describes the hold to a reader of the call. */
    public static void hold(ServerLevel level, BlockPos pos, long durationTicks, String reason) {
        if (level == null || pos == null || durationTicks <= 0) return;
        ChunkPos cp = new ChunkPos(pos);
        long until = level.m_46467_() + durationTicks;
        Map<ChunkPos, Long> held = HOLDS.computeIfAbsent(level, l -> new HashMap<>());
        Long prev = held.get(cp);
        if (prev == null) level.m_7726_().m_8387_(TicketType.f_9442_, cp, RADIUS, Unit.INSTANCE);
        if (prev == null || prev < until) held.put(cp, until);
    }

    /** Releases expired holds (every dimension, on the overworld's clock) and drops earlier worlds' levels. */
    public static void tick(ServerLevel level) {
        long now = level.m_46467_();
        HOLDS.entrySet().removeIf(e -> {
            ServerLevel l = e.getKey();
            if (l.m_7654_() != level.m_7654_()) return true;
            e.getValue().entrySet().removeIf(h -> {
                if (h.getValue() > now) return false;
                l.m_7726_().m_8438_(TicketType.f_9442_, h.getKey(), RADIUS, Unit.INSTANCE);
                return true;
            });
            return e.getValue().isEmpty();
        });
    }
}
