// Stand-in for Workers: only what Village Recruits calls.
package com.talhanation.workers.entities;

import java.util.List;

import com.talhanation.workers.entities.ai.MerchantWorkGoal;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.level.Level;

/** A merchant: keeps its goods and emeralds in its inventory and stays at its stand. */
public class MerchantEntity extends AbstractWorkerEntity {

    public MerchantEntity(EntityType<? extends MerchantEntity> type, Level level) { super(type, level); }
    @Override
    protected Goal createWorkGoal() { return new MerchantWorkGoal(this); }

    /** Its stock and purse are not dropped on death (a village merchant's purse is dropped by Village Recruits). */
    @Override
    protected void collectDrops(List<ItemEntity> drops) {
    }
}
