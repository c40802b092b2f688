/*
 * Applies a leader's new price for one resource at a village merchant. The handler goes through
 * C2SMerchantTrade.onLeaderSetting, so the merchant must be a village merchant within reach and
 * the sender must lead its faction before MerchantData.setPrice runs. The sender is sent fresh
 * merchant data either way.
 */
package com.example.villagerecruits.network;

import com.example.villagerecruits.economy.merchant.MerchantData;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

/** Client &rarr; server: the leader sets a resource's price (units per emerald, at least 1). */
public class C2SMerchantSetPrice {
    public final int merchantId;
    public final String resKey;
    public final int unitsPerEmerald;

    public C2SMerchantSetPrice(int merchantId, String resKey, int unitsPerEmerald) { this.merchantId = merchantId; this.resKey = resKey; this.unitsPerEmerald = unitsPerEmerald; }

    /**
     * decode reads the fields in this same order, so changing one side alone shifts every later
     * field.
     */
    public void encode(FriendlyByteBuf buf) { buf.writeInt(merchantId); buf.m_130070_(resKey); buf.writeInt(unitsPerEmerald); }

    public static C2SMerchantSetPrice decode(FriendlyByteBuf buf) { return new C2SMerchantSetPrice(buf.readInt(), buf.m_130277_(), buf.readInt()); }

    public static void handle(C2SMerchantSetPrice msg, Supplier<NetworkEvent.Context> ctxSup) {
        C2SMerchantTrade.onLeaderSetting(ctxSup, msg.merchantId, (level, fid) -> {
            // A price below 1 is dropped with no message, so 0 or a negative number of units per
            // emerald never reaches MerchantData.
            if (msg.unitsPerEmerald >= 1) MerchantData.setPrice(level, fid, msg.resKey, msg.unitsPerEmerald);
        });
    }
}
