/*
 * Counts how many bed heads of a template actually stand in the world at the cells the template
 * maps to. The count comes from walking the template's block list, mapping each bed head from
 * template cell to world position by the build facing, and checking that the world block there has
 * the same id.
 */
package com.example.villagerecruits.structures.workers;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraftforge.registries.ForgeRegistries;

/** Beds of a placed template that now stand in the world. */
public final class StructureBedScanner {

    private StructureBedScanner() {
    }

    /** One per bed: its head half, at the template cell's world position (as the BuildArea maps it). */
    public static int countNewBeds(ServerLevel level, CompoundTag nbt, BlockPos origin, Direction facing) {
        if (nbt == null || origin == null) return 0;
        // A missing facing is treated as south, the unturned template front.
        if (facing == null) facing = Direction.SOUTH;
        int w = nbt.m_128451_("width"), beds = 0;
        ListTag blocks = nbt.m_128437_("blocks", 10);
        for (int i = 0; i < blocks.size(); i++) {
            CompoundTag b = blocks.m_128728_(i);
            String block = b.m_128461_("block");
            // Only head halves pass, so each two-block bed counts once.
            if (!block.endsWith("_bed") || !"head".equals(b.m_128469_("state").m_128469_("Properties").m_128461_("part"))) continue;
            // The cell moves z steps along the facing and (w - 1 - x) steps clockwise of it, then
            // up y; facing SOUTH, w=7, x=1, z=2 gives 2 south and 5 west of origin.
            BlockPos p = origin.m_5484_(facing, b.m_128451_("z")).m_5484_(facing.m_122427_(), (w - 1) - b.m_128451_("x"))
                    .m_6630_(b.m_128451_("y"));
            // Positions in unloaded chunks are never read and count as no bed.
            ResourceLocation id = level.m_46749_(p) ? ForgeRegistries.BLOCKS.getKey(level.m_8055_(p).m_60734_()) : null;
            if (id != null && id.toString().equals(block)) beds++;
        }
        return beds;
    }
}
