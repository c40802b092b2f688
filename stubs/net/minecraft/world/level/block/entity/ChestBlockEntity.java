// Stand-in for Minecraft: only what Village Recruits calls.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

/** A chest's 27 slots. */
public class ChestBlockEntity extends BlockEntity implements Container {

    private final SimpleContainer items = new SimpleContainer(27);

    public ChestBlockEntity(BlockPos pos, BlockState state) {
        super(BlockEntityType.CHEST, pos, state);
    }

    @Override
    public int m_6643_() {
        return items.m_6643_();
    }

    @Override
    public ItemStack m_8020_(int slot) {
        return items.m_8020_(slot);
    }

    @Override
    public void m_6836_(int slot, ItemStack stack) {
        items.m_6836_(slot, stack);
        m_6596_();
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        // The loot-table and custom-name keys in the tag are not read in this stub, unlike
        // Minecraft's chest.
        items.load(tag.m_128437_("Items", Tag.TAG_COMPOUND));
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        tag.m_128365_("Items", items.save());
    }
}
