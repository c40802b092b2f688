// Stand-in for Minecraft: only what Village Recruits calls.
package net.minecraft.world.level.biome;

import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

/** A biome: its id and the tags it belongs to. */
public final class Biome {

    /** The one biome of the flat stand-in world. */
    public static final Biome PLAINS = new Biome(new ResourceLocation("minecraft", "plains"), Set.of());

    private final ResourceLocation id;
    private final Set<ResourceLocation> tags;

    public Biome(ResourceLocation id, Set<ResourceLocation> tags) {
        this.id = id;
        this.tags = tags;
    }

    public ResourceLocation id() {
        return id;
    }

    public boolean isIn(TagKey<Biome> tag) {
        return tags.contains(tag.location());
    }
}
