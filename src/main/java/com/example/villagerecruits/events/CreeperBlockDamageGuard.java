package com.example.villagerecruits.events;

import com.example.villagerecruits.config.VRConfig;
import com.talhanation.recruits.entities.AbstractRecruitEntity;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.level.Explosion;
import net.minecraftforge.event.level.ExplosionEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * When CREEPER_BLOCK_DAMAGE_SUPPRESS is on, clears the block list of a creeper blast if the
 * creeper was targeting a recruit or was last hurt by one. Entity damage is left untouched.
 */
@Mod.EventBusSubscriber(modid = "village_recruits")
public final class CreeperBlockDamageGuard {

    private CreeperBlockDamageGuard() { }

    @SubscribeEvent
    public static void onDetonate(ExplosionEvent.Detonate event) {
        if (!VRConfig.COMMON.CREEPER_BLOCK_DAMAGE_SUPPRESS.get()) return;
        if (event.getLevel().m_5776_()) return;

        Explosion explosion = event.getExplosion();
        Entity source = explosion.getExploder();
        if (!(source instanceof Creeper creeper)) return;

        if (recruitProvoked(creeper)) {
            event.getAffectedBlocks().clear();
        }
    }

    /** True if this creeper is targeting a recruit or was last hurt by one. */
    private static boolean recruitProvoked(Creeper creeper) {
        // Recruit is its target
        LivingEntity target = creeper.m_5448_();
        if (target instanceof AbstractRecruitEntity) return true;
        // Recruit last struck it
        if (creeper.m_21188_() instanceof AbstractRecruitEntity) return true;
        return false;
    }
}
