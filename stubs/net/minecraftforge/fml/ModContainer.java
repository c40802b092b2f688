// Stand-in for Forge: only what Village Recruits calls.
package net.minecraftforge.fml;

import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.forgespi.language.IModFileInfo;

// One loaded mod: its id, its file and its own (MOD) event bus.
public class ModContainer {
    private final String modId;
    private final IModFileInfo modFileInfo;
    private final IEventBus eventBus;

    public ModContainer(String modId, IModFileInfo modFileInfo, IEventBus eventBus) {
        this.modId = modId;
        this.modFileInfo = modFileInfo;
        this.eventBus = eventBus;
    }

    public String getModId() {
        return modId;
    }

    public IModFileInfo getModFileInfo() {
        return modFileInfo;
    }

    public IEventBus getEventBus() {
        return eventBus;
    }
}
