/*
 * Sets how many units of a resource the village keeps back from its stock. The request passes
 * onLeaderSetting's merchant, reach and leader checks, and it also needs stock access to be
 * switched on in MerchantTradeEngine.
 */
package com.example.villagerecruits.network;

import com.example.villagerecruits.economy.merchant.MerchantData;
import com.example.villagerecruits.economy.merchant.MerchantTradeEngine;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

/** Client &rarr; server: the leader (with stock access) sets the stock the village keeps of a resource. */
public class C2SMerchantSetReserve {
    public final int merchantId;
    public final String resKey;
    public final int reserve;

    public C2SMerchantSetReserve(int merchantId, String resKey, int reserve) { this.merchantId = merchantId; this.resKey = resKey; this.reserve = reserve; }

    /**
     * decode reads the merchant id, the key and the reserve back in this order.
     */
    public void encode(FriendlyByteBuf buf) { buf.writeInt(merchantId); buf.m_130070_(resKey); buf.m_130130_(reserve); }

    public static C2SMerchantSetReserve decode(FriendlyByteBuf buf) { return new C2SMerchantSetReserve(buf.readInt(), buf.m_130277_(), buf.m_130242_()); }

    public static void handle(C2SMerchantSetReserve msg, Supplier<NetworkEvent.Context> ctxSup) {
        C2SMerchantTrade.onLeaderSetting(ctxSup, msg.merchantId, (level, fid) -> {
            // Both conditions must hold, so a negative reserve or disabled stock access drops the
            // request without a message, while 0 is accepted. The sender still gets refreshed
            // merchant data from onMerchant.
            if (MerchantTradeEngine.stockAccessEnabled() && msg.reserve >= 0) MerchantData.setReserve(level, fid, msg.resKey, msg.reserve);
        });
    }
}
