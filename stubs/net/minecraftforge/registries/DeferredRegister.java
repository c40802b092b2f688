// Stand-in for Forge: only what Village Recruits calls.
package net.minecraftforge.registries;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.IEventBus;

// Entries of one mod for one registry, registered when the mod bus fires RegisterEvent.
public class DeferredRegister<T> {
    private final IForgeRegistry<T> registry;
    private final String modid;
    private final Map<ResourceLocation, Supplier<? extends T>> entries = new LinkedHashMap<>();

    private DeferredRegister(IForgeRegistry<T> registry, String modid) {
        this.registry = registry;
        this.modid = modid;
    }

    public static <B> DeferredRegister<B> create(IForgeRegistry<B> reg, String modid) {
        return new DeferredRegister<>(reg, modid);
    }

    // Adds an entry modid:name whose object the supplier makes at registration time.
    public <I extends T> RegistryObject<I> register(String name, Supplier<? extends I> sup) {
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath(modid, name);
        if (entries.putIfAbsent(id, sup) != null) {
            throw new IllegalArgumentException("Duplicate registration " + id);
        }
        return RegistryObject.create(id, registry);
    }

    // Listens for this registry's RegisterEvent on the mod bus.
    public void register(IEventBus bus) {
        bus.addListener(EventPriority.NORMAL, false, RegisterEvent.class, this::addEntries);
    }

    // Registries live for the whole JVM: an entry already there (an earlier server start) is kept.
    private void addEntries(RegisterEvent event) {
        if (event.getForgeRegistry() != registry) {
            return;
        }
        for (Map.Entry<ResourceLocation, Supplier<? extends T>> e : entries.entrySet()) {
            if (!registry.containsKey(e.getKey())) {
                T value = Objects.requireNonNull(e.getValue().get(), () -> "Supplier of " + e.getKey() + " returned null");
                registry.register(e.getKey(), value);
            }
        }
    }
}
