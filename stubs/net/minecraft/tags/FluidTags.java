// Stand-in for Minecraft: only what Village Recruits calls.
package net.minecraft.tags;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.material.Fluid;

public final class FluidTags {

    private FluidTags() {
    }

    /** WATER */
    public static final TagKey<Fluid> f_13131_ = new TagKey<>("fluid", new ResourceLocation("minecraft", "water"));
}
