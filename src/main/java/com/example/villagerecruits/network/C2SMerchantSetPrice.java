package com.example.villagerecruits.network;

import com.example.villagerecruits.economy.merchant.MerchantData;
import com.example.villagerecruits.faction.VillageFaction;
import com.talhanation.workers.entities.MerchantEntity;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/** Client &rarr; server: the leader sets a resource's price (units per emerald, at least 1). */
public class C2SMerchantSetPrice {
    public final int merchantId;
    public final String resKey;
    public final int unitsPerEmerald;

    public C2SMerchantSetPrice(int merchantId, String resKey, int unitsPerEmerald) { this.merchantId = merchantId; this.resKey = resKey; this.unitsPerEmerald = unitsPerEmerald; }

    public void encode(FriendlyByteBuf buf) { buf.writeInt(merchantId); buf.m_130070_(resKey); buf.writeInt(unitsPerEmerald); }

    public static C2SMerchantSetPrice decode(FriendlyByteBuf buf) { return new C2SMerchantSetPrice(buf.readInt(), buf.m_130277_(), buf.readInt()); }

    public static void handle(C2SMerchantSetPrice msg, Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        ServerPlayer sp = ctx.getSender();
        ctx.enqueueWork(() -> {
            MerchantEntity m = C2SMerchantTrade.merchant(sp, msg.merchantId);
            if (m == null) return;
            VillageFaction f = C2SMerchantTrade.ledFaction(sp, m);
            if (f != null && msg.unitsPerEmerald >= 1) MerchantData.setPrice(sp.m_284548_(), f.id, msg.resKey, msg.unitsPerEmerald);
            S2CMerchantData.send(sp.m_284548_(), sp, m, false);
        });
        ctx.setPacketHandled(true);
    }
}
