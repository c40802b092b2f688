package com.example.villagerecruits.events;

import com.example.villagerecruits.data.PlayerStorageChestSaveData;
import com.example.villagerecruits.data.TowerFootprintSaveData;
import com.example.villagerecruits.data.VillageBuilderSaveData;
import com.example.villagerecruits.data.VillageFactionSaveData;
import com.example.villagerecruits.structures.cityplan.CityPlanManager;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Loads the mod's saved data as soon as a server level loads, before anything
 * queries it.
 */
@Mod.EventBusSubscriber(modid = "village_recruits")
public class VillageFactionWorldEvents {

    @SubscribeEvent
    public static void onWorldLoad(LevelEvent.Load event) {
        if (event.getLevel() instanceof ServerLevel serverLevel) {
            // Load this level's faction save data.
            VillageFactionSaveData.get(serverLevel);

            // Overworld-only data is loaded up front as well.
            if (serverLevel.m_46472_() == Level.f_46428_) {
                PlayerStorageChestSaveData.get(serverLevel);
                VillageBuilderSaveData.get(serverLevel);
                CityPlanManager.ensureLoaded(serverLevel);
                TowerFootprintSaveData.get(serverLevel);
                // Schedule the startup rebuild of mob spawn protection.
                MobSpawnProtection.scheduleStartupRebuild(serverLevel);
            }

            System.out.println("[VR DEBUG] VillageFactionSaveData CARICATO per il mondo: " +
                    serverLevel.m_46472_().m_135782_());
        }
    }
}
