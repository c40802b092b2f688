// Stand-in for Forge: only what Village Recruits calls.
package net.minecraftforge.registries;

import net.minecraft.resources.ResourceLocation;

// A registry: values by id and ids by value.
public interface IForgeRegistry<V> {
    // The value under this id, or null.
    V getValue(ResourceLocation key);

    // The id of this value, or null when it is not registered.
    ResourceLocation getKey(V value);

    boolean containsKey(ResourceLocation key);

    // Adds a value under a new id; the Minecraft stand-ins fill vanilla entries with it.
    void register(ResourceLocation key, V value);
}
