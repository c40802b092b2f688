package com.example.villagerecruits.network;

import com.example.villagerecruits.economy.merchant.MerchantTradeEngine;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

/** Client &rarr; server: the leader takes up to {@code units} of a resource from the faction's stock (the engine checks the rights). */
public class C2SMerchantWithdraw {
    public final int merchantId;
    public final String resKey;
    public final int units;

    public C2SMerchantWithdraw(int merchantId, String resKey, int units) { this.merchantId = merchantId; this.resKey = resKey; this.units = units; }

    public void encode(FriendlyByteBuf buf) { buf.writeInt(merchantId); buf.m_130070_(resKey); buf.writeInt(units); }

    public static C2SMerchantWithdraw decode(FriendlyByteBuf buf) { return new C2SMerchantWithdraw(buf.readInt(), buf.m_130277_(), buf.readInt()); }

    public static void handle(C2SMerchantWithdraw msg, Supplier<NetworkEvent.Context> ctxSup) {
        C2SMerchantTrade.onMerchant(ctxSup, msg.merchantId, (sp, m) -> MerchantTradeEngine.withdraw(sp.m_284548_(), sp, m, msg.resKey, msg.units));
    }
}
