package com.example.villagerecruits.network;

import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;

import java.util.function.BiFunction;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/** Client &rarr; server: the /vr panel asks again; answered with the overview and the map markers. */
public class C2SRequestOverview {

    public void encode(FriendlyByteBuf buf) {
        // no fields
    }

    public static C2SRequestOverview decode(FriendlyByteBuf buf) { return new C2SRequestOverview(); }

    public static void handle(C2SRequestOverview msg, Supplier<NetworkEvent.Context> ctxSup) {
        Marker.onServer(ctxSup, sp -> { if (sp != null) send(sp); });
    }

    /** Sends the player its overview (the client opens the panel on it) and then the markers. */
    public static void send(ServerPlayer sp) {
        ServerLevel level = sp.m_284548_();
        String viewer = VRQueries.viewerId(sp);
        Marker.sendTo(sp, VRQueries.buildOverview(level, viewer));
        Marker.sendTo(sp, VRQueries.buildMarkers(level, viewer));
    }

    /** Handles a leader's order: it runs for the faction the sender leads, and its answer goes back with a fresh panel. */
    static void onOrder(Supplier<NetworkEvent.Context> ctxSup, BiFunction<ServerPlayer, VillageFaction, Component> order) {
        Marker.onServer(ctxSup, sp -> {
            VillageFaction f = sp != null ? leaderFaction(sp) : null;
            if (f != null) reply(sp, order.apply(sp, f));
        });
    }

    /** The village faction the sender leads; null (and a refusal in chat) if none. */
    private static VillageFaction leaderFaction(ServerPlayer sp) {
        VillageFaction f = VRQueries.isTeamLeader(sp) ? VillageFactionManager.getFaction(VRQueries.viewerId(sp)) : null;
        if (f == null) sp.m_213846_(refusal("Only the leader of a village faction can give orders."));
        return f;
    }

    /** Tells the leader how the order went and refreshes its panel. */
    private static void reply(ServerPlayer sp, Component answer) {
        sp.m_213846_(answer);
        send(sp);
    }

    /** An order's refusal: red, as the mod's refusals are. */
    static Component refusal(String text) {
        return Component.m_237113_(text).m_130940_(ChatFormatting.RED);
    }
}
