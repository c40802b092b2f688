package com.example.villagerecruits.commands;

import com.example.villagerecruits.economy.materials.ResourceFamily;
import com.example.villagerecruits.economy.materials.VillageMaterialStock;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;

import java.util.Comparator;
import java.util.TreeMap;
import java.util.function.Predicate;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

/** Shared helpers of the commands: the calling player, a reply, a refusal. */
final class CommandUtil {
    private CommandUtil() {}

    /** The calling player, or null after a failure message. */
    static ServerPlayer asPlayer(CommandSourceStack src) {
        if (src.m_81373_() instanceof ServerPlayer sp) return sp;
        src.m_81352_(Component.m_237113_("Only a player can use this command."));
        return null;
    }

    static int ok(CommandSourceStack src, String msg) {
        src.m_288197_(() -> Component.m_237113_(msg), false);
        return 1;
    }

    static int fail(CommandSourceStack src, String msg) {
        src.m_81352_(Component.m_237113_(msg));
        return 0;
    }

    /** The caller's own village faction, or null after a failure message. */
    static VillageFaction ownFaction(CommandSourceStack src, ServerPlayer sp) {
        VillageFaction f = VillageFactionManager.getFactionForPlayer(sp);
        if (f == null) fail(src, "You are not in a village faction.");
        return f;
    }

    /** The village faction whose main centre is nearest the caller, or null after a failure message. */
    static VillageFaction nearestFaction(CommandSourceStack src, ServerPlayer sp) {
        VillageFaction f = VillageFactionManager.getNearestFaction(sp.m_284548_(), sp.m_20183_());
        if (f == null) fail(src, "No village faction in this world.");
        return f;
    }

    /** "x y z", or "none". */
    static String xyz(BlockPos p) {
        return p == null ? "none" : p.m_123341_() + " " + p.m_123342_() + " " + p.m_123343_();
    }

    /** The living entity of this type nearest the player within r blocks, or null. */
    static <T extends LivingEntity> T nearest(ServerPlayer sp, Class<T> type, double r) {
        return nearest(sp, type, r, e -> true);
    }

    static <T extends LivingEntity> T nearest(ServerPlayer sp, Class<T> type, double r, Predicate<T> filter) {
        return sp.m_284548_().m_6443_(type, sp.m_20191_().m_82400_(r), e -> e != sp && e.m_6084_() && filter.test(e)).stream()
            .min(Comparator.comparingDouble(e -> e.m_20280_(sp))).orElse(null);
    }

    /** Sends a faction's material stock (with its cap) and its non-zero equipment stock. */
    static int stock(CommandSourceStack src, ServerLevel level, VillageFaction f) {
        StringBuilder b = new StringBuilder("Materials:");
        for (ResourceFamily r : ResourceFamily.values()) b.append(' ').append(r).append(' ').append(VillageMaterialStock.get(f, r));
        ok(src, b.append(" (cap ").append(VillageMaterialStock.capFor(level, f)).append(" each)").toString());
        StringBuilder e = new StringBuilder("Equipment:");
        new TreeMap<>(f.oreCounts).forEach((k, n) -> { if (n != null && n != 0) e.append(' ').append(k).append(' ').append(n); });
        return ok(src, e.length() > 10 ? e.toString() : "Equipment: none");
    }
}
