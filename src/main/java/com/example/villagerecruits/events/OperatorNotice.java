package com.example.villagerecruits.events;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/** Base of the join notices: tells an operator (permission 2+) who joins what a check found. */
public abstract class OperatorNotice {

    /** Lines to tell this operator; empty when there is nothing to say. */
    protected abstract List<String> lines(ServerPlayer player);

    @SubscribeEvent
    public void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || !player.m_20310_(2)) return;
        for (String line : lines(player)) {
            player.m_213846_(Component.m_237113_("[Village Recruits] ").m_130940_(ChatFormatting.GOLD)
                    .m_7220_(Component.m_237113_(line).m_130940_(ChatFormatting.YELLOW)));
        }
    }
}
