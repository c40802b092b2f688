package com.example.villagerecruits.events;

import com.example.villagerecruits.climb.RecruitClimbManager;
import com.example.villagerecruits.entities.ai.FactionTargeting;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.example.villagerecruits.npcgroups.VillageNPCGroupManager;
import com.talhanation.recruits.entities.AbstractRecruitEntity;
import com.talhanation.workers.entities.AbstractWorkerEntity;

import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Who counts as a village soldier, and the per-tick climbing of village soldiers and workers. */
@Mod.EventBusSubscriber(modid = "village_recruits")
public final class VillageSoldierSupport {

    private VillageSoldierSupport() {}

    /**
     * A soldier of a known village faction (by its VillageFactionID tag, else its team): not a
     * worker, without a (real) owner, not in a Recruits group (garrison members and attackers alike).
     */
    public static boolean isVillageSoldier(AbstractRecruitEntity recruit) {
        if (recruit.getIsOwned() || FactionTargeting.realOwnerOf(recruit) != null || recruit.getGroupUUID().isPresent()
                || VillageNPCGroupManager.isNonSoldierRecruit(recruit)) return false;
        String id = recruit.getPersistentData().m_128461_("VillageFactionID");
        if (id.isEmpty()) id = FactionTargeting.factionOf(recruit);
        return id != null && VillageFactionManager.getFaction(id) != null;
    }

    /** A worker the village spawned (held by the fake owner). */
    private static boolean isVillageWorker(AbstractRecruitEntity recruit) {
        return recruit instanceof AbstractWorkerEntity && VillageFactionManager.FAKE_OWNER.equals(recruit.getOwnerUUID());
    }

    @SubscribeEvent
    public static void onRecruitTick(LivingEvent.LivingTickEvent event) {
        if (!(event.getEntity() instanceof AbstractRecruitEntity r) || r.m_9236_().m_5776_()) return;
        if (isVillageSoldier(r) || isVillageWorker(r)) RecruitClimbManager.serverTick(r);
    }
}
