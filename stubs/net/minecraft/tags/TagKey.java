// Stand-in for Minecraft: only what Village Recruits calls.
package net.minecraft.tags;

import net.minecraft.resources.ResourceLocation;

/** A named tag of registry values. */
public record TagKey<T>(String registry, ResourceLocation location) {
}
