package com.example.villagerecruits.events;

import com.example.villagerecruits.config.VRConfig;

import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "village_recruits")
public class VillagerGrowthAndBreedingTweaks {

    // Ticks between growth steps and between food checks
    private static final int GROWTH_INTERVAL = 20;
    private static final int CHECK_INTERVAL  = 200;

    @SubscribeEvent
    public static void onVillagerTick(LivingEvent.LivingTickEvent event) {
        if (!(event.getEntity() instanceof Villager villager)) return;
        if (villager.m_9236_().m_5776_()) return;

        // Both intervals read this counter; since 200 is a multiple of 20, every food check tick
        // is also a growth tick.
        int tick = villager.f_19797_;

        // 1. ACCELERATED GROWTH
        // Baby age is negative and counts up to 0.
        if (villager.m_6162_()) {
            // Adding 200 age every 20 ticks gives about ten extra ticks of growth per tick.
            if (tick % GROWTH_INTERVAL == 0) {
                int age = villager.m_146764_();

                // Each step adds 200 ticks of age on top of normal growth.
                villager.m_146762_(age + 200);
            }
        }

        // 2. AUTO-FOOD
        if (tick % CHECK_INTERVAL != 0) return;
        // Skipped when farmer food is enabled.
        if (VRConfig.COMMON.FARMER_FOOD_ENABLED.get()) return;

        // Any count under 24 gets another 12, so 23 loaves become 35.
        int breadCount = villager.m_35311_().m_18947_(Items.f_42406_);

        // If he already has 24 loaves or more, don't bother
        if (breadCount >= 24) return;

        // Tops up the villager's food inventory so it is willing to breed
        villager.m_35311_().m_19173_(new ItemStack(Items.f_42406_, 12));
        villager.m_35311_().m_19173_(new ItemStack(Items.f_42619_, 8));
        villager.m_35311_().m_19173_(new ItemStack(Items.f_42620_, 8));

        // 3. RESET BREEDING COOLDOWN
        // A positive age on an adult is its breeding cooldown.
        if (villager.m_146764_() > 0) {
            // Reached only on check ticks with auto-food on and under 24 loaves, because of the
            // early returns above; otherwise the cooldown runs normally.
            villager.m_146762_(0);
        }
    }
}
