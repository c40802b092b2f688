package com.example.villagerecruits.network;

import com.example.villagerecruits.economy.merchant.MerchantData;
import com.example.villagerecruits.economy.merchant.MerchantTradeEngine;
import com.example.villagerecruits.faction.VillageFaction;
import com.talhanation.workers.entities.MerchantEntity;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/** Client &rarr; server: the leader (with stock access) sets the stock the village keeps of a resource. */
public class C2SMerchantSetReserve {
    public final int merchantId;
    public final String resKey;
    public final int reserve;

    public C2SMerchantSetReserve(int merchantId, String resKey, int reserve) { this.merchantId = merchantId; this.resKey = resKey; this.reserve = reserve; }

    public void encode(FriendlyByteBuf buf) { buf.writeInt(merchantId); buf.m_130070_(resKey); buf.m_130130_(reserve); }

    public static C2SMerchantSetReserve decode(FriendlyByteBuf buf) { return new C2SMerchantSetReserve(buf.readInt(), buf.m_130277_(), buf.m_130242_()); }

    public static void handle(C2SMerchantSetReserve msg, Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        ServerPlayer sp = ctx.getSender();
        ctx.enqueueWork(() -> {
            MerchantEntity m = C2SMerchantTrade.merchant(sp, msg.merchantId);
            if (m == null) return;
            VillageFaction f = C2SMerchantTrade.ledFaction(sp, m);
            if (f != null && MerchantTradeEngine.stockAccessEnabled() && msg.reserve >= 0)
                MerchantData.setReserve(sp.m_284548_(), f.id, msg.resKey, msg.reserve);
            S2CMerchantData.send(sp.m_284548_(), sp, m, false);
        });
        ctx.setPacketHandled(true);
    }
}
