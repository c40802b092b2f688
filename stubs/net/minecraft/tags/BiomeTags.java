// Stand-in for Minecraft: only what Village Recruits calls.
package net.minecraft.tags;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.biome.Biome;

public final class BiomeTags {

    private BiomeTags() {
    }

    /** IS_OCEAN */
    public static final TagKey<Biome> f_207603_ = new TagKey<>("biome", new ResourceLocation("minecraft", "is_ocean"));
}
