// Stand-in for Recruits: only what Village Recruits calls.
package com.talhanation.recruits.entities;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/** A recruit that shoots: its hits reach 16 blocks (recruits:bowman, crossbowman and nomad). */
public class BowmanEntity extends AbstractRecruitEntity implements IRangedRecruit {

    public BowmanEntity(EntityType<? extends BowmanEntity> type, Level level) { super(type, level); }
    @Override
    public double getAttackReachSqr() { return 16 * 16; }
}
