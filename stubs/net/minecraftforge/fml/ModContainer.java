// Stand-in for Forge: only what Village Recruits calls.
package net.minecraftforge.fml;

import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.forgespi.language.IModFileInfo;

// One loaded mod: its id, its file, its own (MOD) event bus and its instance.
public class ModContainer {
    private final String modId;
    private final IModFileInfo modFileInfo;
    private final IEventBus eventBus;
    private Object mod;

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

    // The constructed @Mod instance, or null before construction.
    public Object getMod() {
        return mod;
    }

    void setMod(Object mod) {
        this.mod = mod;
    }
}
