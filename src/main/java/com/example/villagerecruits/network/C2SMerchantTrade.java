package com.example.villagerecruits.network;

import com.example.villagerecruits.diplomacy.LeaderInteractionManager;
import com.example.villagerecruits.economy.merchant.MerchantPricing;
import com.example.villagerecruits.economy.merchant.MerchantTradeEngine;
import com.example.villagerecruits.economy.merchant.VillageMerchantManager;
import com.example.villagerecruits.faction.VillageFaction;
import com.talhanation.workers.entities.MerchantEntity;

import java.util.function.BiConsumer;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/** Client &rarr; server: sell a resource to the merchant for up to {@code emeralds} emeralds. */
public class C2SMerchantTrade {
    /** Squared distance within which the player can deal with a merchant. */
    private static final double REACH_SQ = 8 * 8;

    public final int merchantId;
    public final String resKey;
    public final int emeralds;

    public C2SMerchantTrade(int merchantId, String resKey, int emeralds) { this.merchantId = merchantId; this.resKey = resKey; this.emeralds = emeralds; }

    public void encode(FriendlyByteBuf buf) { buf.writeInt(merchantId); buf.m_130070_(resKey); buf.m_130130_(emeralds); }

    public static C2SMerchantTrade decode(FriendlyByteBuf buf) { return new C2SMerchantTrade(buf.readInt(), buf.m_130277_(), buf.m_130242_()); }

    public static void handle(C2SMerchantTrade msg, Supplier<NetworkEvent.Context> ctxSup) {
        onMerchant(ctxSup, msg.merchantId, (sp, m) -> {
            MerchantTradeEngine.SellOutcome out = MerchantTradeEngine.sell(sp.m_284548_(), sp, m, msg.resKey, msg.emeralds);
            sp.m_5661_(Component.m_237113_(out.result == MerchantTradeEngine.Result.OK ? "Sold for " + out.emeralds + " emeralds."
                    : out.result == MerchantTradeEngine.Result.NO_GOODS && out.perEmerald > 0
                    ? "Not enough goods: " + out.have + " held, " + out.perEmerald + " per emerald." : "No sale: " + out.result + "."), true);
        });
    }

    /** Handles a merchant message: the work runs on the merchant within reach, then the player gets fresh data. */
    static void onMerchant(Supplier<NetworkEvent.Context> ctxSup, int merchantId, BiConsumer<ServerPlayer, MerchantEntity> work) {
        Marker.onServer(ctxSup, sp -> {
            MerchantEntity m = merchant(sp, merchantId);
            if (m == null) return;
            work.accept(sp, m);
            S2CMerchantData.send(sp.m_284548_(), sp, m, false);
        });
    }

    /** As {@link #onMerchant}, for a leader's setting: applied with the level and faction id only when the player leads it. */
    static void onLeaderSetting(Supplier<NetworkEvent.Context> ctxSup, int merchantId, BiConsumer<ServerLevel, String> set) {
        onMerchant(ctxSup, merchantId, (sp, m) -> {
            VillageFaction f = ledFaction(sp, m);
            if (f != null) set.accept(sp.m_284548_(), f.id);
        });
    }

    /** The village merchant with this entity id within reach of the player, or null. */
    private static MerchantEntity merchant(ServerPlayer sp, int id) {
        return sp != null && sp.m_284548_().m_6815_(id) instanceof MerchantEntity m && VillageMerchantManager.isVillageMerchant(m)
                && m.m_20280_(sp) <= REACH_SQ ? m : null;
    }

    /** The merchant's player faction when the player leads it (the leader view), else null after telling the player. */
    static VillageFaction ledFaction(ServerPlayer sp, MerchantEntity m) {
        VillageFaction f = MerchantTradeEngine.factionOf(m);
        if (MerchantPricing.isPlayerFaction(f) && LeaderInteractionManager.isFactionLeader(sp, f.id)) return f;
        sp.m_5661_(Component.m_237113_("Only the leader of this village's faction can do that.").m_130940_(ChatFormatting.RED), true);
        return null;
    }
}
