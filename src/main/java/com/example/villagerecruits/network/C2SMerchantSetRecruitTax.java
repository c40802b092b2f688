/*
 * Sets the extra emeralds a leader charges other members for one recruit type. Like the other
 * leader settings, it runs through C2SMerchantTrade.onLeaderSetting, which checks the merchant,
 * the reach and the leadership and then resends merchant data.
 */
package com.example.villagerecruits.network;

import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.economy.merchant.MerchantData;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

/** Client &rarr; server: the leader sets the extra emeralds other members pay for a recruit type (clamped to the cap). */
public class C2SMerchantSetRecruitTax {
    public final int merchantId;
    public final String recruitType;
    public final int tax;

    public C2SMerchantSetRecruitTax(int merchantId, String recruitType, int tax) { this.merchantId = merchantId; this.recruitType = recruitType; this.tax = tax; }

    /**
     * decode must read the merchant id, the type and the tax in this same order.
     */
    public void encode(FriendlyByteBuf buf) { buf.writeInt(merchantId); buf.m_130070_(recruitType); buf.m_130130_(tax); }

    public static C2SMerchantSetRecruitTax decode(FriendlyByteBuf buf) { return new C2SMerchantSetRecruitTax(buf.readInt(), buf.m_130277_(), buf.m_130242_()); }

    public static void handle(C2SMerchantSetRecruitTax msg, Supplier<NetworkEvent.Context> ctxSup) {
        C2SMerchantTrade.onLeaderSetting(ctxSup, msg.merchantId, (level, fid) -> {
            // The config switch is the only check here: with it off the request is ignored
            // silently, and the tax goes to MerchantData as received, including a negative value.
            if (VRConfig.COMMON.RECRUIT_BUY_TAX_ENABLED.get()) MerchantData.setRecruitTax(level, fid, msg.recruitType, msg.tax);
        });
    }
}
