// Stand-in for Forge: only what Village Recruits calls.
package net.minecraftforge.registries;

import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import net.minecraft.resources.ResourceLocation;

// A registry in memory; each id and each value is registered once.
public class ForgeRegistry<V> implements IForgeRegistry<V> {
    private final String name;
    /**
     * Forge's registry also gives each entry an integer id and locks after loading; this one keeps
     * only these two maps and accepts registrations at any time.
     */
    private final Map<ResourceLocation, V> byKey = new LinkedHashMap<>();
    private final Map<V, ResourceLocation> byValue = new IdentityHashMap<>();

    public ForgeRegistry(String name) {
        this.name = name;
    }

    @Override
    public synchronized V getValue(ResourceLocation key) {
        return byKey.get(key);
    }

    @Override
    public synchronized ResourceLocation getKey(V value) {
        return byValue.get(value);
    }

    @Override
    public synchronized boolean containsKey(ResourceLocation key) {
        return byKey.containsKey(key);
    }

    @Override
    public synchronized void register(ResourceLocation key, V value) {
        Objects.requireNonNull(key, "key");
        Objects.requireNonNull(value, "value");
        if (byKey.containsKey(key)) {
            throw new IllegalStateException("Registry " + name + ": " + key + " is already registered");
        }
        if (byValue.containsKey(value)) {
            throw new IllegalStateException("Registry " + name + ": value already registered as " + byValue.get(value));
        }
        byKey.put(key, value);
        byValue.put(value, key);
    }

    @Override
    public String toString() {
        return "Registry[" + name + "]";
    }
}
