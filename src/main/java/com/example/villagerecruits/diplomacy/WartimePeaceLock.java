package com.example.villagerecruits.diplomacy;

import com.talhanation.recruits.DiplomacyEvent;
import com.talhanation.recruits.FactionEvents;
import com.talhanation.recruits.world.RecruitsDiplomacyManager.DiplomacyStatus;
import com.talhanation.recruits.world.RecruitsFaction;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/**
 * Holds a war while an assault between the pair is being fought: any outside attempt to leave
 * ENEMY (Recruits' own diplomacy screen, commands) is cancelled. This mod's own writes pass.
 */
public class WartimePeaceLock {

    public WartimePeaceLock() {}

    @SubscribeEvent(priority = EventPriority.HIGH)
    public void onRelationChanged(DiplomacyEvent.RelationChanged event) {
        ServerLevel level = event.getLevel();
        if (VRDiplomacy.isInternalWrite() || level == null) return;
        if (event.getOldStatus() != DiplomacyStatus.ENEMY || event.getNewStatus() == DiplomacyStatus.ENEMY) return;
        if (!AssaultManager.isPeaceLocked(level, event.getFactionA(), event.getFactionB(), level.m_46467_())) return;
        event.setCanceled(true);
        RecruitsFaction rf = FactionEvents.recruitsFactionManager == null ? null
                : FactionEvents.recruitsFactionManager.getFactionByStringID(event.getFactionA());
        ServerPlayer leader = rf == null || rf.getTeamLeaderUUID() == null ? null
                : level.m_7654_().m_6846_().m_11259_(rf.getTeamLeaderUUID());
        if (leader != null) {
            leader.m_213846_(Component.m_237113_("[Diplomacy] ").m_130940_(ChatFormatting.GOLD)
                    .m_7220_(Component.m_237113_("Not while the fighting lasts. Break off the battle first.")
                            .m_130940_(ChatFormatting.RED)));
        }
    }

    /** World unload: drops the war state — assaults, peace locks, centre locks, embargo records. */
    public static void clearAll() {
        AssaultManager.reset();
        AttackLockManager.reset();
        GlobalEmbargoManager.reset();
    }
}
