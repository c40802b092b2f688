package com.example.villagerecruits.events;

import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;

/**
 * Which optional Recruits classes can be hired: the captain needs Small Ships, the siege engineer
 * Siege Weapons. Read from the mod list when a world loads, before any menu is built.
 */
@Mod.EventBusSubscriber(modid = "village_recruits")
public final class ExtraClassesCompat {

    public static boolean CAPTAIN_MOD_PRESENT;
    public static boolean SIEGE_MOD_PRESENT;

    private ExtraClassesCompat() {}

    @SubscribeEvent
    public static void onLevelLoad(LevelEvent.Load event) {
        CAPTAIN_MOD_PRESENT = ModList.get().isLoaded("smallships");
        SIEGE_MOD_PRESENT = ModList.get().isLoaded("siegeweapons");
    }
}
