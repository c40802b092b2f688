// Stand-in for Recruits: only what Village Recruits calls.
package com.talhanation.recruits.entities;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/** The basic melee recruit (recruits:recruit). */
public class RecruitEntity extends AbstractRecruitEntity {

    public RecruitEntity(EntityType<? extends RecruitEntity> type, Level level) {
        super(type, level);
    }
}
