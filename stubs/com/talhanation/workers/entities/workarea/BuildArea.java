// Stand-in for Workers: only what Village Recruits calls.
package com.talhanation.workers.entities.workarea;

import java.util.*;

import com.talhanation.workers.world.BuildBlock;
import com.talhanation.workers.world.BuildBlockParse;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/** A building site for a template {width, height, depth, blocks: [{x, y, z, block, state}]}: cell (x, y, z) goes to
 *  origin + z along the facing + (width-1-x) clockwise + y up. Started and done, it removes itself. */
public class BuildArea extends AbstractWorkAreaEntity {

    /** Blocks to place, lowest layer first. */
    public final List<BuildBlock> stackToPlace = new ArrayList<>();

    /** Pieces of multi-block blocks (doors, beds), placed after the rest. */
    public final List<BuildBlock> stackToPlaceMultiBlock = new ArrayList<>();

    /** Cells whose block must go before the template's block is placed. */
    public final List<BlockPos> stackToBreak = new ArrayList<>();

    /** Cells the template leaves empty that hold a block. */
    public final List<BlockPos> stackToFree = new ArrayList<>();
    private CompoundTag structure;
    private boolean started;
    private boolean refill;

    public BuildArea(EntityType<? extends BuildArea> type, Level level) { super(type, level); }
    public void setStructureNBT(CompoundTag nbt) { this.structure = nbt; }
    public BlockPos getOriginPos() { return m_20183_(); }

    /** Item counts the template needs (counts may exceed a stack). */
    public List<ItemStack> getRequiredMaterials(CompoundTag nbt) {
        Map<Item, Integer> counts = new LinkedHashMap<>();
        ListTag blocks = nbt.m_128437_("blocks", 10);
        for (int i = 0; i < blocks.size(); i++) {
            BlockState s = stateOf(blocks.m_128728_(i));
            Item item = s.m_60795_() ? null : BuildBlockParse.parseBlock(s.m_60734_()).getItem();
            if (item != null) {
                counts.merge(item, 1, Integer::sum);
            }
        }
        List<ItemStack> out = new ArrayList<>();
        counts.forEach((item, n) -> out.add(new ItemStack(item, n)));
        return out;
    }

    /** Starts the build: the queues are filled from the template against the world; instant = place it all now
     *  (and the area is gone), else a builder works through them. */
    public void setStartBuild(boolean instant) {
        started = true;
        fill();
        if (!instant) {
            return;
        }
        Level level = m_9236_();
        stackToFree.forEach(p -> level.m_7471_(p, false));
        stackToPlace.forEach(b -> level.m_7731_(b.getPos(), b.getState(), 3));
        stackToPlaceMultiBlock.forEach(b -> level.m_7731_(b.getPos(), b.getState(), 3));
        stackToPlace.clear();
        stackToPlaceMultiBlock.clear();
        stackToBreak.clear();
        stackToFree.clear();
        m_146870_();
    }

    /** Started and nothing left to break, clear or place. */
    public boolean isDone() {
        return started && stackToPlace.isEmpty() && stackToPlaceMultiBlock.isEmpty() && stackToBreak.isEmpty()
                && stackToFree.isEmpty();
    }

    public void removeBuildBlockToPlace(BlockPos pos) {
        stackToPlace.removeIf(b -> b.getPos().equals(pos));
        stackToPlaceMultiBlock.removeIf(b -> b.getPos().equals(pos));
    }

    private void fill() {
        stackToPlace.clear();
        stackToPlaceMultiBlock.clear();
        stackToBreak.clear();
        stackToFree.clear();
        if (structure == null) {
            return;
        }
        Level level = m_9236_();
        int width = structure.m_128451_("width");
        Direction right = getFacing().m_122427_();
        ListTag blocks = structure.m_128437_("blocks", 10);
        for (int i = 0; i < blocks.size(); i++) {
            CompoundTag b = blocks.m_128728_(i);
            BlockState state = stateOf(b);
            BlockPos p = getOriginPos().m_5484_(getFacing(), b.m_128451_("z"))
                    .m_5484_(right, width - 1 - b.m_128451_("x")).m_6630_(b.m_128451_("y"));
            BlockState now = level.m_8055_(p);
            if (now.equals(state)) {
                continue;
            }
            if (state.m_60795_()) {
                if (!now.m_60795_()) {
                    stackToFree.add(p);
                }
                continue;
            }
            if (!now.m_60795_() && !now.m_247087_()) {
                stackToBreak.add(p);
            }
            String path = state.m_60734_().id().m_135815_();
            (path.endsWith("_door") || path.endsWith("_bed") ? stackToPlaceMultiBlock : stackToPlace).add(new BuildBlock(p, state));
        }
        stackToPlace.sort(Comparator.comparingInt(b -> b.getPos().m_123342_()));
    }

    /** A template entry's state, or its block's default state. */
    private static BlockState stateOf(CompoundTag b) {
        CompoundTag s = b.m_128469_("state");
        if (!s.m_128441_("Name")) {
            s = new CompoundTag();
            s.m_128359_("Name", b.m_128461_("block"));
        }
        return BlockState.fromTag(s);
    }

    /** Refills the queues of a loaded site; removes the site once it is done. */
    @Override
    public void m_8119_() {
        super.m_8119_();
        if (refill) {
            refill = false;
            fill();
        }
        if (isDone() && isAddedToWorld()) {
            m_146870_();
        }
    }

    @Override
    protected void saveExtra(CompoundTag tag) {
        super.saveExtra(tag);
        if (structure != null) {
            tag.m_128365_("Structure", structure);
        }
        tag.m_128379_("Started", started);
    }

    @Override
    protected void loadExtra(CompoundTag tag) {
        super.loadExtra(tag);
        structure = tag.m_128441_("Structure") ? tag.m_128469_("Structure") : null;
        started = tag.m_128471_("Started");
        refill = started;
    }
}
