package com.example.villagerecruits.events;

import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.economy.materials.VillageEquipmentStock;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.talhanation.recruits.entities.AbstractRecruitEntity;
import com.talhanation.recruits.entities.RecruitShieldmanEntity;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.common.ToolActions;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Shield resupply for village soldiers (shieldmen and anyone holding a shield). "Restock when worn"
 * is read straight off the held shield: once its remaining durability drops to/below the configured
 * threshold (or a shieldman has no shield at all), the soldier gets a fresh one if the village can
 * afford the configured iron cost ({@link VillageEquipmentStock}). No iron ⇒ keeps the worn shield.
 */
@Mod.EventBusSubscriber(modid = "village_recruits")
public final class ShieldResupplyManager {

    private static final int INTERVAL = 40;            // re-check cadence (~2 s)
    private static final String IRON = "iron_ingot";

    private ShieldResupplyManager() {}

    @SubscribeEvent
    public static void onTick(LivingEvent.LivingTickEvent event) {
        if (!VRConfig.COMMON.SHIELD_RESUPPLY_ENABLED.get()) return;

        LivingEntity e = event.getEntity();
        if (e.m_9236_().m_5776_()) return;
        if (!(e instanceof AbstractRecruitEntity recruit)) return;
        if (!VillageSoldierSupport.isVillageSoldier(recruit)) return;
        // Spread checks across ticks using the entity id.
        if (((recruit.f_19797_ + (recruit.m_19879_() & 31)) % INTERVAL) != 0) return;
        if (!(recruit.m_9236_() instanceof ServerLevel level)) return;

        // Never restock mid-combat: skip while they have a live target.
        if (recruit.m_5448_() != null && recruit.m_5448_().m_6084_()) return;

        ItemStack off = recruit.m_21206_();
        boolean holdsShield = !off.m_41619_() && off.m_41720_().canPerformAction(off, ToolActions.SHIELD_BLOCK);
        boolean isShield = recruit instanceof RecruitShieldmanEntity || holdsShield;
        if (!isShield) return;

        boolean needsRestock;
        if (holdsShield) {
            int max = off.m_41776_();
            double remaining = max <= 0 ? 1.0 : (double) (max - off.m_41773_()) / max;
            needsRestock = remaining <= VRConfig.COMMON.SHIELD_RESUPPLY_THRESHOLD.get();
        } else {
            needsRestock = true; // a shieldman who somehow lost/never got a shield
        }
        if (!needsRestock) return;

        String facId = recruit.getPersistentData().m_128461_("VillageFactionID");
        if (facId == null || facId.isEmpty()) return;
        VillageFaction faction = VillageFactionManager.getFaction(facId);
        if (faction == null) return;

        int cost = VRConfig.COMMON.SHIELD_RESUPPLY_IRON_COST.get();
        if (!VillageEquipmentStock.spend(level, faction, IRON, cost)) return; // no iron ⇒ keep the worn one

        recruit.m_8061_(EquipmentSlot.OFFHAND, new ItemStack(Items.f_42740_));
    }
}
