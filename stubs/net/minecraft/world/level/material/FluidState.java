// Stand-in for Minecraft: only what Village Recruits calls.
package net.minecraft.world.level.material;

import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

/** The fluid a block state holds. */
public final class FluidState {

    private static final FluidState EMPTY = new FluidState(Fluid.EMPTY);
    private static final FluidState WATER = new FluidState(Fluid.WATER);
    private static final FluidState LAVA = new FluidState(Fluid.LAVA);

    private final Fluid fluid;

    private FluidState(Fluid fluid) {
        this.fluid = fluid;
    }

    /** The fluid of a block: water, lava or none. */
    public static FluidState of(Block block) {
        if (block == Blocks.f_49990_ || block == Blocks.f_50628_) return WATER;
        if (block == Blocks.f_49991_) return LAVA;
        return EMPTY;
    }

    /** isEmpty */
    public boolean m_76178_() {
        return fluid == Fluid.EMPTY;
    }

    /** is(TagKey): the fluid tags hold fluids by name. */
    public boolean m_205070_(TagKey<Fluid> tag) {
        return tag.location().m_135815_().equals(fluid.name());
    }
}
