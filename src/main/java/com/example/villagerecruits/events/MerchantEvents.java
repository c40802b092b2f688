package com.example.villagerecruits.events;

import com.example.villagerecruits.economy.merchant.MerchantTradeEngine;
import com.example.villagerecruits.economy.merchant.VillageMerchantManager;
import com.example.villagerecruits.entities.ai.FactionTargeting;
import com.example.villagerecruits.network.S2CMerchantData;
import com.talhanation.workers.entities.MerchantEntity;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Lifecycle hooks for {@link MerchantEntity} instances managed by
 * {@link VillageMerchantManager}.
 */
@Mod.EventBusSubscriber(modid = "village_recruits")
public final class MerchantEvents {

    // ── Right-click to open the GUI ──────────────────────────────────────────

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onInteract(PlayerInteractEvent.EntityInteract event) {
        if (!(event.getTarget() instanceof MerchantEntity merchant)) return;
        if (!VillageMerchantManager.isVillageMerchant(merchant)) return;

        // Always consume the interaction for a village merchant; only our own GUI is opened.
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);

        if (!(event.getEntity() instanceof ServerPlayer sp)) return;
        if (!(sp.m_9236_() instanceof ServerLevel sl)) return;

        // War gate: the merchant won't trade with a player at war with its village. Operators bypass it.
        if (!sp.m_20310_(2)) {
            String playerFaction = FactionTargeting.factionOf(sp);
            String merchantFaction = FactionTargeting.factionOf(merchant);
            if (merchantFaction != null && FactionTargeting.atWar(playerFaction, merchantFaction)) {
                sp.m_5661_(Component.m_237113_(
                        "§cYou are at war with this village — its merchant won't deal with you."), true);
                return;
            }
        }

        S2CMerchantData.send(sl, sp, merchant, true);
    }

    // ── Invulnerability — only players at WAR with the village can attack ───

    @SubscribeEvent
    public static void onAttack(LivingAttackEvent event) {
        if (!(event.getEntity() instanceof MerchantEntity merchant)) return;
        if (!VillageMerchantManager.isVillageMerchant(merchant)) return;

        Entity src = event.getSource().m_7639_();
        // Allow player damage only from a player currently at war with the merchant's village.
        if (src instanceof Player p) {
            if (p instanceof ServerPlayer sp && sp.m_20310_(2)) return; // operator override
            String playerFaction = FactionTargeting.factionOf(p);
            String merchantFaction = FactionTargeting.factionOf(merchant);
            if (merchantFaction == null) return; // merchant without faction: don't protect it
            if (FactionTargeting.atWar(playerFaction, merchantFaction)) return; // war → allow
            event.setCanceled(true);
        }
        // Non-player sources are not blocked.
    }

    // ── On death: release purse contents, fire merchant-specific hooks ──────

    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof MerchantEntity merchant)) return;
        if (!VillageMerchantManager.isVillageMerchant(merchant)) return;
        if (!(merchant.m_9236_() instanceof ServerLevel sl)) return;

        // Drop any emeralds still in the purse as item entities at the merchant's position.
        int emeralds = MerchantTradeEngine.countEmeralds(merchant);
        if (emeralds > 0) {
            int maxStackSize = Items.f_42616_.m_7968_().m_41741_();
            int remaining = emeralds;
            while (remaining > 0) {
                int n = Math.min(maxStackSize, remaining);
                ItemEntity drop = new ItemEntity(sl,
                        merchant.m_20185_(), merchant.m_20186_() + 0.5, merchant.m_20189_(),
                        new ItemStack(Items.f_42616_, n));
                drop.m_32060_(); // no pickup delay
                sl.m_7967_(drop);
                remaining -= n;
            }
        }

        VillageMerchantManager.onMerchantDeath(sl, merchant.m_20148_());
    }

    // ── On world join: re-strip WorkGoal defensively ────────────────────────

    /**
     * Server-side: strips the work goal from every village merchant that joins a level.
     */
    @SubscribeEvent
    public static void onJoin(EntityJoinLevelEvent event) {
        if (event.getLevel().m_5776_()) return;
        if (!(event.getEntity() instanceof MerchantEntity merchant)) return;
        if (!VillageMerchantManager.isVillageMerchant(merchant)) return;
        VillageMerchantManager.stripWorkGoal(merchant);
    }
}
