// Stand-in for Forge: only what Village Recruits calls.
package net.minecraftforge.fml.javafmlmod;

import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.config.ConfigTracker;
import net.minecraftforge.fml.config.ModConfig;

// Handed to a mod's constructor: its own event bus and its config registration.
public class FMLJavaModLoadingContext {
    private static volatile FMLJavaModLoadingContext current;

    private final String modId;
    private final IEventBus modEventBus;

    public FMLJavaModLoadingContext(String modId, IEventBus modEventBus) {
        this.modId = modId;
        this.modEventBus = modEventBus;
        current = this;
    }

    // The context of the mod being loaded last.
    public static FMLJavaModLoadingContext get() {
        FMLJavaModLoadingContext context = current;
        if (context == null) {
            throw new IllegalStateException("No mod is being loaded");
        }
        return context;
    }

    public IEventBus getModEventBus() {
        return modEventBus;
    }

    // Hands the spec to the config tracker; the loader loads the file later.
    public void registerConfig(ModConfig.Type type, ForgeConfigSpec spec, String fileName) {
        ConfigTracker.INSTANCE.trackConfig(new ModConfig(type, spec, modId, fileName));
    }
}
