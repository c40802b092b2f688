package com.example.villagerecruits.claim;

import com.example.villagerecruits.announce.VillageAnnouncer;
import com.example.villagerecruits.entities.ai.FactionTargeting;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.example.villagerecruits.util.VRTeleport;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/**
 * A player who logs in inside the claim of a faction at war with theirs is moved to safety: to their
 * faction's nearest centre, else to a spot outside the hostile claim on the side they stand.
 */
public class PlayerLoginEvacuation {

    /** Distance from the hostile claim's centre of the fallback spot (a claim spans 3 chunks each way). */
    private static final double OUTSIDE = 80;

    public PlayerLoginEvacuation() {}

    @SubscribeEvent
    public void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || player.m_5647_() == null) return;
        ServerLevel level = player.m_284548_();
        if (level.m_46472_() != Level.f_46428_) return; // claims are overworld-only
        String own = player.m_5647_().m_5758_();
        BlockPos pos = player.m_20183_();
        String hostile = VillageClaimIntegration.getFactionIdAtClaimCenter(level, pos);
        if (!FactionTargeting.atWar(own, hostile)) return;
        BlockPos safe = VillageFactionManager.getNearestCenterOfFaction(level, VillageFactionManager.getFaction(own), pos);
        if (safe != null) {
            safe = StuckSiegeRescue.spotAround(level, safe, 3, level.f_46441_.m_188500_() * Math.PI * 2);
        } else {
            BlockPos c = VillageClaimIntegration.getClaimCenterAt(level, pos);
            if (c == null) return;
            safe = StuckSiegeRescue.spotAround(level, c, OUTSIDE, Math.atan2(pos.m_123343_() - c.m_123343_(), pos.m_123341_() - c.m_123341_()));
        }
        VRTeleport.hardTeleport(level, player, safe.m_123341_() + 0.5, safe.m_123342_(), safe.m_123343_() + 0.5);
        player.m_213846_(Component.m_237113_("[War] ").m_130940_(ChatFormatting.DARK_RED).m_7220_(Component.m_237113_(
                "You woke up in the lands of your enemy " + VillageAnnouncer.factionDisplayName(level, hostile).getString()
                + " and were brought to safety.").m_130940_(ChatFormatting.RED)));
    }
}
