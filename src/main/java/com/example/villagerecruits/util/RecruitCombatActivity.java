package com.example.villagerecruits.util;

import com.talhanation.recruits.entities.AbstractRecruitEntity;

import java.util.WeakHashMap;

import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Remembers when each recruit last dealt or took a hit from another living entity. */
@Mod.EventBusSubscriber(modid = "village_recruits")
public final class RecruitCombatActivity {

    private RecruitCombatActivity() {}

    /** recruit -> game time of its last hit dealt or taken */
    private static final WeakHashMap<LivingEntity, Long> LAST_HIT = new WeakHashMap<>();

    /** True when the recruit fought within the last {@code windowTicks} game ticks. */
    public static boolean recentCombat(LivingEntity recruit, long gameTime, int windowTicks) {
        Long t = LAST_HIT.get(recruit);
        return t != null && gameTime - t <= windowTicks;
    }

    @SubscribeEvent
    public static void onAttack(LivingAttackEvent event) {
        LivingEntity victim = event.getEntity();
        if (victim.m_9236_().m_5776_() || !(event.getSource().m_7639_() instanceof LivingEntity attacker)) return;
        long now = victim.m_9236_().m_46467_();
        if (victim instanceof AbstractRecruitEntity) LAST_HIT.put(victim, now);
        if (attacker instanceof AbstractRecruitEntity) LAST_HIT.put(attacker, now);
    }

    public static void reset() {
        LAST_HIT.clear();
    }
}
