package com.example.villagerecruits.economy.materials;

import com.talhanation.workers.entities.AbstractWorkerEntity;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Production workers resting while their family's stock is at the cap: they stop working until woken. */
@Mod.EventBusSubscriber(modid = "village_recruits")
public final class VillageWorkerRest {

    private VillageWorkerRest() {
    }

    private static final Set<UUID> RESTING = new HashSet<>();
    /** Workers whose rest state changed and who have not been told yet. */
    private static final Set<UUID> CHANGED = new HashSet<>();

    public static void setResting(UUID workerId, boolean resting) {
        if (workerId != null && (resting ? RESTING.add(workerId) : RESTING.remove(workerId))) CHANGED.add(workerId);
    }

    @SubscribeEvent
    public static void onWorkerTick(LivingEvent.LivingTickEvent event) {
        if (CHANGED.isEmpty() || !(event.getEntity() instanceof AbstractWorkerEntity w) || w.m_9236_().m_5776_()) return;
        if (CHANGED.remove(w.m_20148_())) w.setShouldRest(RESTING.contains(w.m_20148_()));
    }
}
