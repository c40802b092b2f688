package com.example.villagerecruits.entities.ai;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Remembers which players attacked a faction's members (directly or through their own recruits);
 * the faction treats them as hostile for a while afterwards.
 */
@Mod.EventBusSubscriber(modid = "village_recruits")
public final class PlayerHostilityTracker {

    /** How long an attack is remembered, in game ticks (5 minutes). */
    private static final long MEMORY_TICKS = 6000L;

    /** faction id -> player UUID -> game time the hostility ends */
    private static final Map<String, Map<UUID, Long>> HOSTILE = new HashMap<>();

    private PlayerHostilityTracker() {
    }

    public static boolean isHostile(String factionId, UUID playerId, long now) {
        Map<UUID, Long> players = HOSTILE.get(factionId);
        Long until = players == null ? null : players.get(playerId);
        return until != null && now < until;
    }

    /** A player, or a player's recruit, hitting a faction member makes that player hostile to the faction. */
    @SubscribeEvent
    public static void onAttack(LivingAttackEvent event) {
        String victimFaction = FactionTargeting.factionOf(event.getEntity());
        Entity attacker = event.getSource().m_7639_();
        if (victimFaction == null || attacker == null || event.getEntity().m_9236_().m_5776_()) return;
        if (!(attacker instanceof LivingEntity living) || victimFaction.equals(FactionTargeting.factionOf(living))) return;
        UUID player = living instanceof Player p ? p.m_20148_() : FactionTargeting.realOwnerOf(living);
        if (player == null) {
            return;
        }
        HOSTILE.computeIfAbsent(victimFaction, k -> new HashMap<>())
                .put(player, event.getEntity().m_9236_().m_46467_() + MEMORY_TICKS);
    }

    public static void reset() {
        HOSTILE.clear();
    }
}
