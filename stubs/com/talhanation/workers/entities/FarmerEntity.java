// Stand-in for Workers: only what Village Recruits calls.
package com.talhanation.workers.entities;

import com.talhanation.workers.entities.workarea.*;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.*;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

/** A farmer: each work step plants a seed on free soil of its CropArea, else harvests a crop (wheat and a seed). */
public class FarmerEntity extends AbstractWorkerEntity {

    public FarmerEntity(EntityType<? extends FarmerEntity> type, Level level) { super(type, level); }
    @Override
    public Class<? extends AbstractWorkAreaEntity> getWorkAreaClass() { return CropArea.class; }
    @Override
    public StorageArea.StorageType getStorageType() { return StorageArea.StorageType.FARMERS; }
    @Override
    public boolean keeps(ItemStack stack) { return super.keeps(stack) || stack.m_150930_(Items.f_42404_); }

    @Override
    public void work(AbstractWorkAreaEntity a) {
        CropArea area = (CropArea) a;
        Level level = m_9236_();
        Block crop = area.getCropBlock();
        Item seed = area.getSeedStack().m_41720_();
        Block farmland = Blocks.byId("farmland");
        if (crop == null) {
            return;
        }
        BlockPos free = area.find(p -> {
            Block soil = level.m_8055_(p.m_7495_()).m_60734_();
            return level.m_8055_(p).m_60795_() && (soil == farmland || soil == Blocks.f_50440_ || soil == Blocks.f_50493_);
        });
        if (free != null && takeOne(seed)) {
            level.m_7731_(free.m_7495_(), farmland.m_49966_(), 3);
            level.m_7731_(free, crop.m_49966_(), 3);
            return;
        }
        BlockPos ripe = area.find(p -> level.m_8055_(p).m_60713_(crop));
        if (ripe != null) {
            level.m_7471_(ripe, false);
            addToStorage(new ItemStack(crop == Blocks.byId("wheat") ? Items.f_42405_ : seed));
            addToStorage(new ItemStack(seed));
        }
    }
}
