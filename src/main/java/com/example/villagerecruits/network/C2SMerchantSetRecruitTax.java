package com.example.villagerecruits.network;

import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.economy.merchant.MerchantData;
import com.example.villagerecruits.faction.VillageFaction;
import com.talhanation.workers.entities.MerchantEntity;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/** Client &rarr; server: the leader sets the extra emeralds other members pay for a recruit type (clamped to the cap). */
public class C2SMerchantSetRecruitTax {
    public final int merchantId;
    public final String recruitType;
    public final int tax;

    public C2SMerchantSetRecruitTax(int merchantId, String recruitType, int tax) { this.merchantId = merchantId; this.recruitType = recruitType; this.tax = tax; }

    public void encode(FriendlyByteBuf buf) { buf.writeInt(merchantId); buf.m_130070_(recruitType); buf.m_130130_(tax); }

    public static C2SMerchantSetRecruitTax decode(FriendlyByteBuf buf) { return new C2SMerchantSetRecruitTax(buf.readInt(), buf.m_130277_(), buf.m_130242_()); }

    public static void handle(C2SMerchantSetRecruitTax msg, Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        ServerPlayer sp = ctx.getSender();
        ctx.enqueueWork(() -> {
            MerchantEntity m = C2SMerchantTrade.merchant(sp, msg.merchantId);
            if (m == null) return;
            VillageFaction f = C2SMerchantTrade.ledFaction(sp, m);
            if (f != null && VRConfig.COMMON.RECRUIT_BUY_TAX_ENABLED.get())
                MerchantData.setRecruitTax(sp.m_284548_(), f.id, msg.recruitType, msg.tax);
            S2CMerchantData.send(sp.m_284548_(), sp, m, false);
        });
        ctx.setPacketHandled(true);
    }
}
