package com.example.villagerecruits.structures;

import net.minecraft.world.level.Level;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Fire does not spread into the blocks of village works (VillageFireProtection). */
@Mod.EventBusSubscriber(modid = "village_recruits", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class VillageFireGuard {

    private VillageFireGuard() {
    }

    @SubscribeEvent
    public static void onFireSpread(BlockEvent.FireSpreadEvent event) {
        if (event.getLevel() instanceof Level level && VillageFireProtection.isProtected(level, event.getPos())) {
            event.setCanceled(true);
        }
    }
}
