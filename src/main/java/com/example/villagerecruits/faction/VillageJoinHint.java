/*
 * On the overworld, every 40 game ticks at the end of the level tick, each player on no scoreboard
 * team who stands inside an AI village faction's claim gets a one-time chat hint about joining
 * that faction. HINTED keeps the player-faction pairs in memory only. reset empties it, after
 * which players are told again.
 */
package com.example.villagerecruits.faction;

import com.example.villagerecruits.announce.VillageAnnouncer;
import com.example.villagerecruits.claim.VillageClaimIntegration;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Tells a player without a faction, once per village faction, how to deal with the AI village they walk into. */
@Mod.EventBusSubscriber(modid = "village_recruits")
public final class VillageJoinHint {

    private static final int INTERVAL = 40;
    /** "player|faction" pairs already told. */
    private static final Set<String> HINTED = new HashSet<>();

    private VillageJoinHint() {}

    @SubscribeEvent
    public static void onLevelTick(TickEvent.LevelTickEvent event) {
        // Only the END phase on the server-side overworld counts, and only when game time is a
        // multiple of INTERVAL (e.g. ticks 0, 40, 80).
        if (event.phase != TickEvent.Phase.END || !(event.level instanceof ServerLevel level)
                || level.m_46472_() != Level.f_46428_ || level.m_46467_() % INTERVAL != 0) return;
        for (ServerPlayer p : level.m_6907_()) {
            // A player already on any team is skipped.
            if (p.m_5647_() != null) continue;
            String owner = VillageClaimIntegration.getFactionIdAtClaimCenter(level, p.m_20183_());
            // HINTED.add returns false for a pair already present, so a single call both filters
            // repeats and records the first hint.
            if (!VillageFactionManager.isAiVillageFaction(owner) || !HINTED.add(p.m_20148_() + "|" + owner)) continue;
            p.m_213846_(Component.m_237113_("[Village] ").m_130940_(ChatFormatting.GOLD).m_7220_(Component.m_237113_(
                    "You are in the lands of " + VillageAnnouncer.factionDisplayName(level, owner).getString()
                    + ". Only its own people trade with its villagers and talk to its leader: join its faction"
                    + " for food, troops for hire or a rebellion that makes the village yours.").m_130940_(ChatFormatting.YELLOW)));
        }
    }

    /**
     * Clears every remembered pair at once.
     */
    public static void reset() {
        HINTED.clear();
    }
}
