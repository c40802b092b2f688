package com.example.villagerecruits.structures.ingame;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

/** Wand region selections by player, for the structure editor; kept while the player stays in its dimension. */
public final class StructureSelection {

    private StructureSelection() {
    }

    /** A selected box (corners a, b) in a dimension; shown = its outline was sent to the player. */
    public static final class Box {
        public final ResourceKey<Level> dimension;
        public final BlockPos a, b;
        boolean shown;

        Box(ResourceKey<Level> dimension, BlockPos a, BlockPos b) {
            this.dimension = dimension;
            this.a = a;
            this.b = b;
        }
    }

    private static final Map<UUID, Box> SELECTIONS = new HashMap<>();

    public static void select(ServerPlayer player, BlockPos a, BlockPos b) {
        SELECTIONS.put(player.m_20148_(), new Box(player.m_9236_().m_46472_(), a.m_7949_(), b.m_7949_()));
    }

    /** The player's selection, or null. */
    public static Box of(ServerPlayer player) {
        return SELECTIONS.get(player.m_20148_());
    }

    /** Drops the selections of players gone or now in another dimension; shows a new box's outline (its size). */
    public static void tickOutlines(ServerLevel level) {
        for (Iterator<Map.Entry<UUID, Box>> it = SELECTIONS.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<UUID, Box> e = it.next();
            Box box = e.getValue();
            if (box.dimension != level.m_46472_()) continue;
            ServerPlayer p = level.m_7654_().m_6846_().m_11259_(e.getKey());
            if (p == null || p.m_213877_() || p.m_9236_() != level) {
                it.remove();
            } else if (!box.shown) {
                box.shown = true;
                p.m_5661_(Component.m_237113_("Selection " + size(box.a.m_123341_(), box.b.m_123341_()) + "x"
                        + size(box.a.m_123342_(), box.b.m_123342_()) + "x" + size(box.a.m_123343_(), box.b.m_123343_())
                        + " from " + text(box.a) + " to " + text(box.b)), true);
            }
        }
    }

    private static String text(BlockPos p) {
        return p.m_123341_() + " " + p.m_123342_() + " " + p.m_123343_();
    }

    private static int size(int a, int b) {
        return Math.abs(a - b) + 1;
    }

    public static void clearAll() {
        SELECTIONS.clear();
    }
}
