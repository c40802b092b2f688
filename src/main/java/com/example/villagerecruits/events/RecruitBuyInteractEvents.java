package com.example.villagerecruits.events;

import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.diplomacy.LeaderInteractionManager;
import com.example.villagerecruits.economy.merchant.MerchantPricing;
import com.example.villagerecruits.economy.merchant.RecruitBuyPricing;
import com.example.villagerecruits.entities.ai.FactionTargeting;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.example.villagerecruits.npcgroups.VillageNPCGroupManager;
import com.talhanation.recruits.entities.AbstractRecruitEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Right-click on an unowned soldier recruit of a player faction, before the buy screen opens.
 *
 * Players outside that faction are refused (the interaction is cancelled with a hint). For the
 * faction's own members the recruit's cost is set to the price from {@link RecruitBuyPricing}
 * (leader pricing when the buyer leads the faction), and the hire tax, the nearest faction center
 * and the buyer are written into the recruit's persistent data.
 *
 * Recruits without a faction pass through untouched.
 */
@Mod.EventBusSubscriber(modid = "village_recruits")
public final class RecruitBuyInteractEvents {

    private RecruitBuyInteractEvents() {}

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onInteract(PlayerInteractEvent.EntityInteract event) {
        // Server only.
        if (event.getLevel().m_5776_()) return;

        // Only the main hand.
        if (event.getHand() != InteractionHand.MAIN_HAND) return;

        final Entity target = event.getTarget();
        if (!(target instanceof AbstractRecruitEntity recruit)) return;

        final Player playerEntity = event.getEntity();
        if (!(playerEntity instanceof ServerPlayer player)) return;
        if (!(player.m_9236_() instanceof ServerLevel level)) return;

        // Master toggle.
        if (!VRConfig.COMMON.RECRUIT_BUY_TAX_ENABLED.get()) return;

        // Already-owned recruits (or an unreadable owner state) are left alone.
        try {
            if (recruit.getIsOwned()) return;
        } catch (Throwable ignored) {
            return;
        }

        // 1) Only soldier recruits that belong to a player faction.
        if (VillageNPCGroupManager.isNonSoldierRecruit(recruit)) return;
        final String factionId = FactionTargeting.factionOf(recruit);
        if (factionId == null) return; // no faction → untouched.
        final VillageFaction faction = VillageFactionManager.getFaction(factionId);
        if (!MerchantPricing.isPlayerFaction(faction)) return;

        // 2) Only the buyer's OWN faction's recruits.
        final VillageFaction playerVillage = VillageFactionManager.getFactionForPlayer(player);
        final boolean sameFaction = playerVillage != null && factionId.equals(playerVillage.id);
        if (!sameFaction) {
            // CANCEL so the buy screen never opens for an outsider.
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.FAIL);
            player.m_5661_(
                    Component.m_237113_("§cOnly this village's own faction may buy its recruits."), true);
            return;
        }

        final boolean leader = LeaderInteractionManager.isFactionLeader(player, factionId);

        // Recruit type drives both the buyer's price and the tax.
        final String typePath = RecruitBuyPricing.typePathOf(recruit.m_6095_());

        // Current list price as fallback basis; 0 when unreadable.
        int shownCost = 0;
        try { shownCost = recruit.getCost(); } catch (Throwable ignored) {}

        final int buyerPays = RecruitBuyPricing.patrolBuyerPays(factionId, typePath, shownCost, leader);
        final int tax = RecruitBuyPricing.taxOnPurchase(factionId, typePath, leader);

        // Price shown/charged by the buy screen.
        try { recruit.setCost(Math.max(0, buyerPays)); } catch (Throwable ignored) {}

        // Remember tax, the center that collects it and the buyer on the recruit itself.
        final BlockPos nearest = VillageFactionManager.getNearestCenterOfFaction(level, faction, player.m_20183_());
        final long centerKey = nearest != null ? VillageFaction.centerKey(nearest) : 0L;
        final CompoundTag pd = recruit.getPersistentData();
        pd.m_128405_("VR_HireTaxAmount", Math.max(0, tax));
        pd.m_128356_("VR_HireTaxCenter", centerKey);
        pd.m_128362_("VR_HireBuyer", player.m_20148_());
    }
}
