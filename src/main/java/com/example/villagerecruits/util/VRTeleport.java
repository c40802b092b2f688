package com.example.villagerecruits.util;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;

/** Teleports that leave nothing of the old movement behind. */
public final class VRTeleport {

    private VRTeleport() {}

    /** Moves the entity to x/y/z in its level with no momentum, no fall distance and no old path. */
    public static void hardTeleport(ServerLevel level, Entity entity, double x, double y, double z) {
        if (entity == null || entity.m_9236_() != level) return;
        entity.m_6021_(x, y, z);
        entity.m_20334_(0, 0, 0);
        entity.f_19789_ = 0f;
        if (entity instanceof Mob mob) mob.m_21573_().m_26573_();
    }
}
