// Stand-in for Workers: only what Village Recruits calls.
package com.talhanation.workers.entities;

import com.talhanation.workers.entities.ai.BuilderWorkGoal;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.level.Level;

/** A builder: builds the BuildAreas near it from the blocks in its inventory. */
public class BuilderEntity extends AbstractWorkerEntity {

    public BuilderEntity(EntityType<? extends BuilderEntity> type, Level level) { super(type, level); }
    @Override
    protected Goal createWorkGoal() { return new BuilderWorkGoal(this); }
}
