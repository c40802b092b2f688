// Stand-in for Forge: only what Village Recruits calls.
package net.minecraftforge.common;

import net.minecraftforge.eventbus.api.EventBus;
import net.minecraftforge.eventbus.api.IEventBus;

public class MinecraftForge {
    // The game's (FORGE) event bus.
    public static final IEventBus EVENT_BUS = new EventBus();

    private MinecraftForge() {
    }
}
