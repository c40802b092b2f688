// Stand-in for Workers: only what Village Recruits calls.
package com.talhanation.workers.entities;

import com.talhanation.workers.entities.ai.MinerWorkGoal;
import com.talhanation.workers.entities.workarea.*;
import com.talhanation.workers.world.BuildBlockParse;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/** A miner: digs out its MiningArea, top layer first, one block per work step, keeping the blocks' items. */
public class MinerEntity extends AbstractWorkerEntity {

    public MinerEntity(EntityType<? extends MinerEntity> type, Level level) { super(type, level); }
    @Override
    protected Goal createWorkGoal() { return new MinerWorkGoal(this); }
    @Override
    public Class<? extends AbstractWorkAreaEntity> getWorkAreaClass() { return MiningArea.class; }
    @Override
    public StorageArea.StorageType getStorageType() { return StorageArea.StorageType.MINERS; }

    @Override
    public void work(AbstractWorkAreaEntity area) {
        Level level = m_9236_();
        BlockPos p = area.find(q -> {
            Block.Shape shape = level.m_8055_(q).m_60734_().shape();
            return shape != Block.Shape.AIR && shape != Block.Shape.FLUID;
        });
        if (p != null) {
            BlockState s = level.m_8055_(p);
            level.m_7471_(p, false);
            Item item = BuildBlockParse.parseBlock(s.m_60734_()).getItem();
            if (item != null) {
                addToStorage(new ItemStack(item));
            }
        }
    }
}
