// Stand-in for Minecraft: only what Village Recruits calls.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NumericTag;
import net.minecraft.nbt.Tag;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/** A structure read from vanilla structure NBT: its size and its blocks (state, block-entity data). */
public class StructureTemplate {

    private record Info(BlockPos pos, BlockState state, CompoundTag nbt) {
    }

    private final List<Info> blocks = new ArrayList<>();
    private Vec3i size = new Vec3i(0, 0, 0);

    /** Reads size, palette of {Name, Properties} and blocks of {pos, state, nbt}. */
    public void load(CompoundTag tag) {
        blocks.clear();
        int[] s = ints(tag.m_128437_("size", Tag.TAG_INT));
        size = new Vec3i(s[0], s[1], s[2]);
        // Reads only one "palette" list; Minecraft also accepts a "palettes" list of several and
        // picks one at random.
        ListTag paletteTag = tag.m_128437_("palette", Tag.TAG_COMPOUND);
        List<BlockState> palette = new ArrayList<>();
        for (int i = 0; i < paletteTag.size(); i++) {
            palette.add(BlockState.fromTag(paletteTag.m_128728_(i)));
        }
        ListTag list = tag.m_128437_("blocks", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag b = list.m_128728_(i);
            int[] p = ints(b.m_128437_("pos", Tag.TAG_INT));
            blocks.add(new Info(new BlockPos(p[0], p[1], p[2]), palette.get(b.m_128451_("state")),
                    b.m_128441_("nbt") ? b.m_128469_("nbt") : null));
        }
    }

    private static int[] ints(ListTag list) {
        int[] out = new int[3];
        for (int i = 0; i < 3 && i < list.size(); i++) {
            out[i] = ((NumericTag) list.get(i)).getAsNumber().intValue();
        }
        return out;
    }

    /** getSize */
    public Vec3i m_163801_() {
        return size;
    }

    /** placeInWorld: sets each block at offset + its position and loads its block-entity data (no rotation: no pivot). */
    public boolean m_230328_(ServerLevelAccessor level, BlockPos offset, BlockPos pivot, StructurePlaceSettings settings,
            RandomSource random, int flags) {
        if (blocks.isEmpty()) {
            return false;
        }
        for (Info b : blocks) {
            BlockPos at = offset.m_7918_(b.pos.m_123341_(), b.pos.m_123342_(), b.pos.m_123343_());
            level.m_7731_(at, b.state, flags);
            BlockEntity be = b.nbt == null ? null : level.m_7702_(at);
            if (be != null) {
                be.m_142466_(b.nbt.copy());
                be.m_6596_();
            }
        }
        return true;
    }
}
