// Stand-in for Workers: only what Village Recruits calls.
package com.talhanation.workers.entities.workarea;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.*;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

/** A field: the farmer plants the seed on its soil and harvests the crop. */
public class CropArea extends AbstractWorkAreaEntity {

    private ItemStack seed = ItemStack.f_41583_;
    private Block crop;

    public CropArea(EntityType<? extends CropArea> type, Level level) { super(type, level); }
    public ItemStack getSeedStack() { return seed; }
    public void setSeedStack(ItemStack seed) { this.seed = seed; }

    /** The crop block the seed grows: wheat from wheat seeds, else the block a block item places. */
    public Block getCropBlock() { return crop; }

    /** Works out the crop block from the seed. */
    public void updateType() {
        crop = seed.m_150930_(Items.f_42404_) ? Blocks.byId("wheat")
                : seed.m_41720_() instanceof BlockItem b ? b.getBlock() : null;
    }

    @Override
    protected void saveExtra(CompoundTag tag) {
        super.saveExtra(tag);
        tag.m_128365_("Seed", seed.m_41739_(new CompoundTag()));
    }

    @Override
    protected void loadExtra(CompoundTag tag) {
        super.loadExtra(tag);
        seed = ItemStack.m_41712_(tag.m_128469_("Seed"));
        updateType();
    }
}
