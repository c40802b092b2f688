package com.example.villagerecruits.events;

import com.example.villagerecruits.climb.RecruitClimbManager;
import com.talhanation.recruits.entities.AbstractRecruitEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.event.entity.living.LivingFallEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/**
 * Recruits take no fall damage from climbing: not while climbing, and not when they come down
 * along a ladder trail (a climb given up at the top of a wall drops the recruit down its ladders).
 */
public class RecruitFallDamageFix {

    /** Highest part of a fall that is searched for ladders. */
    private static final int MAX_SCAN = 16;

    public RecruitFallDamageFix() {}

    @SubscribeEvent
    public void onFall(LivingFallEvent event) {
        if (event.getDistance() <= 3 || !(event.getEntity() instanceof AbstractRecruitEntity r) || r.m_9236_().m_5776_()) return;
        if (RecruitClimbManager.isClimbing(r) || ladderAlongFall(r.m_9236_(), r.m_20183_(), event.getDistance())) {
            event.setCanceled(true);
        }
    }

    /** A ladder in the column the recruit fell down, or right beside it. */
    private static boolean ladderAlongFall(Level level, BlockPos feet, float distance) {
        int h = Math.min(MAX_SCAN, (int) Math.ceil(distance));
        for (int dy = 0; dy <= h; dy++) {
            for (int dx = -1; dx <= 1; dx++) {
                for (int dz = -1; dz <= 1; dz++) {
                    if (level.m_8055_(feet.m_7918_(dx, dy, dz)).m_60713_(Blocks.f_50155_)) return true;
                }
            }
        }
        return false;
    }
}
