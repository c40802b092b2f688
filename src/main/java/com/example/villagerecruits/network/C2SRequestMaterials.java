package com.example.villagerecruits.network;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/** Client &rarr; server: the /vr panel asks for the faction's materials; answered with S2CMaterialsData. */
public class C2SRequestMaterials {

    public void encode(FriendlyByteBuf buf) {
        // no fields
    }

    public static C2SRequestMaterials decode(FriendlyByteBuf buf) { return new C2SRequestMaterials(); }

    public static void handle(C2SRequestMaterials msg, Supplier<NetworkEvent.Context> ctxSup) {
        Marker.onServer(ctxSup, sp -> { if (sp != null) send(sp); });
    }

    /** Sends the player its faction's material stock. */
    public static void send(ServerPlayer sp) {
        Marker.sendTo(sp, VRQueries.buildMaterials(sp.m_284548_(), VRQueries.viewerId(sp)));
    }
}
