package com.example.villagerecruits.events;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;

/** Keeps village workers from wrecking fields. */
public final class FarmerCropSafety {

    private FarmerCropSafety() {}

    /** True when the entity stands on farmland or among the crops growing on it. */
    public static boolean isOnFarmland(LivingEntity entity) {
        Level level = entity.m_9236_();
        BlockPos feet = entity.m_20183_();
        return level.m_8055_(feet).m_60713_(Blocks.f_50093_) || level.m_8055_(feet.m_7495_()).m_60713_(Blocks.f_50093_);
    }
}
