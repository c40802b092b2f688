// Stand-in for Forge: only what Village Recruits calls.
package net.minecraftforge.registries;

import net.minecraftforge.eventbus.api.Event;

// Fired on each mod bus once per registry; DeferredRegisters add their entries then.
public class RegisterEvent extends Event {
    private final IForgeRegistry<?> registry;

    public RegisterEvent(IForgeRegistry<?> registry) {
        this.registry = registry;
    }

    public IForgeRegistry<?> getForgeRegistry() {
        return registry;
    }
}
