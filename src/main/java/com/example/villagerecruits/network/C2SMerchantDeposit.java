package com.example.villagerecruits.network;

import com.example.villagerecruits.economy.merchant.MerchantTradeEngine;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.network.NetworkEvent;

/** Client &rarr; server: the leader deposits up to amount emeralds in the merchant's purse (&gt; 0) or withdraws up to -amount (Integer.MIN_VALUE = all). */
public class C2SMerchantDeposit {
    public final int merchantId;
    public final int amount;

    public C2SMerchantDeposit(int merchantId, int amount) { this.merchantId = merchantId; this.amount = amount; }

    public void encode(FriendlyByteBuf buf) { buf.writeInt(merchantId); buf.writeInt(amount); }

    public static C2SMerchantDeposit decode(FriendlyByteBuf buf) { return new C2SMerchantDeposit(buf.readInt(), buf.readInt()); }

    public static void handle(C2SMerchantDeposit msg, Supplier<NetworkEvent.Context> ctxSup) {
        C2SMerchantTrade.onMerchant(ctxSup, msg.merchantId, (sp, m) -> {
            if (C2SMerchantTrade.ledFaction(sp, m) == null) return;
            if (msg.amount > 0) {
                int taken = takeEmeralds(sp.m_150109_(), msg.amount);
                give(sp, taken - MerchantTradeEngine.depositEmeralds(m, taken));   // what the purse had no room for
            } else if (msg.amount < 0) {
                give(sp, MerchantTradeEngine.withdrawEmeralds(m, msg.amount == Integer.MIN_VALUE ? Integer.MAX_VALUE : -msg.amount));
            }
        });
    }

    /** Removes up to n emeralds from the inventory; returns how many. */
    private static int takeEmeralds(Inventory inv, int n) {
        int taken = 0;
        for (int i = 0; i < inv.m_6643_() && taken < n; i++) {
            ItemStack s = inv.m_8020_(i);
            if (!s.m_150930_(Items.f_42616_)) continue;
            int k = Math.min(n - taken, s.m_41613_());
            s.m_41774_(k);
            taken += k;
        }
        if (taken > 0) inv.m_6596_();
        return taken;
    }

    /** Gives n emeralds in full stacks; what does not fit is dropped at the player. */
    private static void give(ServerPlayer sp, int n) {
        int max = Items.f_42616_.m_7968_().m_41741_();
        for (int left = n; left > 0; left -= max) {
            ItemStack stack = new ItemStack(Items.f_42616_, Math.min(max, left));
            if (!sp.m_150109_().m_36054_(stack) && !stack.m_41619_()) sp.m_36176_(stack, false);
        }
    }
}
