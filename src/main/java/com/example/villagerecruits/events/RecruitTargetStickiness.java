package com.example.villagerecruits.events;

import com.talhanation.recruits.entities.AbstractRecruitEntity;

import java.util.WeakHashMap;

import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.entity.living.LivingChangeTargetEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Keeps the enemy a squad assigned to a recruit: for a short while other target logic may clear
 * the target but not switch it to another enemy, so the squad's focus holds.
 */
@Mod.EventBusSubscriber(modid = "village_recruits")
public final class RecruitTargetStickiness {

    private RecruitTargetStickiness() {}

    /** Ticks an assignment holds; squads renew it on every scan while it stands. */
    private static final long HOLD_TICKS = 40;

    private record Assignment(LivingEntity target, long until) {}

    private static final WeakHashMap<AbstractRecruitEntity, Assignment> ASSIGNED = new WeakHashMap<>();

    public static void noteGroupAssignment(AbstractRecruitEntity recruit, LivingEntity target) {
        if (recruit != null && target != null) {
            ASSIGNED.put(recruit, new Assignment(target, recruit.m_9236_().m_46467_() + HOLD_TICKS));
        }
    }

    @SubscribeEvent
    public static void onChangeTarget(LivingChangeTargetEvent event) {
        if (!(event.getEntity() instanceof AbstractRecruitEntity r)) return;
        Assignment a = ASSIGNED.get(r);
        LivingEntity next = event.getNewTarget();
        if (a == null || next == null || next == a.target()) return;
        if (!a.target().m_6084_() || r.m_9236_().m_46467_() > a.until()) {
            ASSIGNED.remove(r);
        } else if (r.m_5448_() == a.target()) {
            event.setCanceled(true);
        }
    }
}
