package com.example.villagerecruits.diplomacy;

import com.example.villagerecruits.announce.VillageAnnouncer;
import com.example.villagerecruits.claim.VillageClaimIntegration;
import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.structures.workers.PlayerBuildConsent;
import com.talhanation.recruits.DiplomacyEvent;
import com.talhanation.recruits.FactionEvents;
import com.talhanation.recruits.world.RecruitsDiplomacyManager;
import com.talhanation.recruits.world.RecruitsFaction;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/**
 * Handles relation changes started by a player faction. War is declared at
 * once on both sides, leaving an alliance is immediate, and peace or an
 * alliance is asked of the other side: a player faction's leader gets an
 * offer, an AI faction decides for itself.
 */
public final class PlayerDiplomacyInitiator {

    /**
     * Per-pair game tick until which another peace or alliance request is
     * refused.
     */
    private static final Map<String, Long> REQUEST_COOLDOWN = new HashMap<>();

    /**
     * Cancel the player faction's relation change and enact it through
     * VRDiplomacy instead, whose writes this listener skips.
     */
    @SubscribeEvent
    public void onRelationChanged(DiplomacyEvent.RelationChanged event) {
        // Must come first. VRDiplomacy writes raise this event too, and without this skip the
        // writes below would be cancelled by this listener.
        if (VRDiplomacy.isInternalWrite()) return;                 // our own writes, passing through
        if (!VRConfig.COMMON.PLAYER_DIPLOMACY_INITIATE.get()) return;

        ServerLevel level = event.getLevel();
        if (level == null) return;

        // Only factionA counts as the side that started the change.
        String initiator = event.getFactionA();
        String target = event.getFactionB();
        if (initiator == null || target == null || initiator.equals(target)) return;

        if (!PlayerBuildConsent.isPlayerFaction(initiator)) return;

        RecruitsDiplomacyManager.DiplomacyStatus old = event.getOldStatus();
        RecruitsDiplomacyManager.DiplomacyStatus next = event.getNewStatus();
        // Returns before cancelling, so a change to the same status goes through untouched.
        if (old == next) return;                                   // nothing changes

        // Cancelled before the checks below, so every early return leaves the relation as it was.
        event.setCanceled(true);

        // May be null. The actions below still happen; only the messages to the leader are
        // dropped.
        ServerPlayer leader = onlineLeaderOf(level, initiator);

        boolean targetIsPlayer = PlayerBuildConsent.isPlayerFaction(target);
        // Checked for AI and player targets alike. The initiator's own village is required only
        // when the target is a player faction.
        if (!hasVillage(level, target)) {
            tell(leader, "There is no realm there to treat with.");
            return;
        }
        if (targetIsPlayer && !hasVillage(level, initiator)) {
            tell(leader, "Your faction holds no village to treat from.");
            return;
        }

        long now = level.m_46467_();

        // Any other status stays cancelled and nothing is applied.
        switch (next) {
            case ENEMY -> declareWar(level, initiator, target, leader);
            case NEUTRAL -> {
                // Leaving an alliance needs no answer; leaving a war does.
                if (old == RecruitsDiplomacyManager.DiplomacyStatus.ALLY) {
                    leaveAlliance(level, initiator, target, leader);
                } else {
                    requestChange(level, initiator, target,
                            targetIsPlayer, RecruitsDiplomacyManager.DiplomacyStatus.NEUTRAL,
                            old, leader, now);
                }
            }
            case ALLY ->
                requestChange(level, initiator, target,
                        targetIsPlayer, RecruitsDiplomacyManager.DiplomacyStatus.ALLY,
                        old, leader, now);
            default -> { }
        }
    }

    /** No consent and no cooldown: it happens now. */
    private void declareWar(ServerLevel level, String a, String b, ServerPlayer leader) {
        RecruitsDiplomacyManager diplo = FactionEvents.recruitsDiplomacyManager;
        if (diplo == null) return;

        // Only war on both sides counts as already at war. A one-sided ENEMY is made symmetric
        // below.
        if (diplo.getRelation(a, b) == RecruitsDiplomacyManager.DiplomacyStatus.ENEMY
                && diplo.getRelation(b, a) == RecruitsDiplomacyManager.DiplomacyStatus.ENEMY) {
            tell(leader, "You are already at war with " + name(level, b) + ".");
            return;
        }

        VRDiplomacy.setSymmetric(diplo, a, b, RecruitsDiplomacyManager.DiplomacyStatus.ENEMY, level);
        VillageAnnouncer.announceDiplomacy(level, a, b, RecruitsDiplomacyManager.DiplomacyStatus.ENEMY);
        VillageAutoDiplomacy.onWarDeclared(level, a, b);
    }

    /**
     * Dissolving an alliance asks nothing, same as a declaration; the pair is
     * set back to NEUTRAL.
     */
    private void leaveAlliance(ServerLevel level, String a, String b, ServerPlayer leader) {
        RecruitsDiplomacyManager diplo = FactionEvents.recruitsDiplomacyManager;
        if (diplo == null) return;
        VRDiplomacy.setSymmetric(diplo, a, b, RecruitsDiplomacyManager.DiplomacyStatus.NEUTRAL, level);
        tell(leader, "The alliance with " + name(level, b) + " is dissolved.");
    }

    /**
     * Put an alliance or a peace to the other faction: a player faction's
     * leader gets an offer, an AI faction accepts or rejects at once. Repeated
     * requests for the same pair are held back by a cooldown.
     */
    private void requestChange(ServerLevel level, String a, String b, boolean targetIsPlayer,
                               RecruitsDiplomacyManager.DiplomacyStatus requested,
                               RecruitsDiplomacyManager.DiplomacyStatus old,
                               ServerPlayer leader, long now) {
        RecruitsDiplomacyManager diplo = FactionEvents.recruitsDiplomacyManager;
        if (diplo == null) return;

        // Same key for either order, so A asking B and B asking A share one cooldown.
        String key = pairKey(a, b);
        Long until = REQUEST_COOLDOWN.get(key);
        if (until != null && now < until) {
            // Rounded up so a running cooldown never shows 0s: 21 ticks left shows 2s, 20 ticks
            // shows 1s.
            long secs = (until - now + 19L) / 20L;
            tell(leader, "You have already sent word to " + name(level, b)
                    + ". Wait " + secs + "s before asking again.");
            return;
        }
        // Checked before the cooldown is set, so a request stopped by the peace lock starts no
        // cooldown.
        if (old == RecruitsDiplomacyManager.DiplomacyStatus.ENEMY
                && AssaultManager.isPeaceLocked(level, a, b, now)) {
            tell(leader, "Not while the fighting lasts. Break off the battle first.");
            return;
        }
        // The cooldown starts when the request is sent, whatever the answer.
        REQUEST_COOLDOWN.put(key, now + VRConfig.COMMON.PLAYER_DIPLOMACY_REQUEST_COOLDOWN.get());

        String verb = requested == RecruitsDiplomacyManager.DiplomacyStatus.ALLY
                ? "offer of alliance" : "plea for peace";

        // A player faction answers later; the initiator only hears whether the
        // offer reached an online leader.
        if (targetIsPlayer) {
            // Target first, requester second. The offer goes to b's leader, and their refusal
            // changes nothing.
            boolean sent = PlayerDiplomacyConsent.requestFromInitiator(level, b, a, requested);
            tell(leader, sent
                    ? "Your " + verb + " has been carried to " + name(level, b) + ". Await their answer."
                    : name(level, b) + " has no leader present to hear you.");
        } else if (VillageAutoDiplomacy.aiWouldAccept(level, b, a, requested)) {
            VRDiplomacy.setSymmetric(diplo, a, b, requested, level);
            VillageAnnouncer.announceDiplomacy(level, a, b, requested);
            // Runs only on an AI acceptance. A player leader accepting later through
            // PlayerDiplomacyConsent does not reach it.
            VillageAutoDiplomacy.freezePair(a, b, now);
        } else {
            tell(leader, name(level, b) + " rejects your " + verb + ".");
        }
    }

    // ------------------------------------------------------------------
    // Helpers

    /** Whether the faction currently holds any village centre. */
    private static boolean hasVillage(ServerLevel level, String factionId) {
        // A null list counts as holding no village.
        List<BlockPos> centers = VillageClaimIntegration.getCentersForFaction(level, factionId);
        return centers != null && !centers.isEmpty();
    }

    /** The leader of a faction, only if they are on this server. */
    private static ServerPlayer onlineLeaderOf(ServerLevel level, String factionId) {
        try {
            RecruitsFaction rf = FactionEvents.recruitsFactionManager.getFactionByStringID(factionId);
            if (rf == null) return null;
            UUID leaderId = rf.getTeamLeaderUUID();
            return leaderId == null ? null : level.m_7654_().m_6846_().m_11259_(leaderId);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /** The faction's display name, for whatever is said to a player. */
    private static String name(ServerLevel level, String factionId) {
        return VillageAnnouncer.factionDisplayName(level, factionId).getString();
    }

    /** Said only to the leader, and only when there is someone there to hear it. */
    private static void tell(ServerPlayer leader, String text) {
        if (leader == null) return;
        MutableComponent msg = Component.m_237113_("[Diplomacy] ").m_130940_(ChatFormatting.GOLD)
                .m_7220_(Component.m_237113_(text).m_130940_(ChatFormatting.YELLOW));
        leader.m_213846_(msg);
    }

    /** Unordered key for a faction pair. */
    private static String pairKey(String a, String b) {
        // Same format as the key in PlayerDiplomacyConsent, but the two are kept in separate
        // collections.
        return a.compareTo(b) <= 0 ? a + "|" + b : b + "|" + a;
    }

    public static void clearAll() {
        // The only place cooldown entries are removed; expired ones stay until overwritten.
        REQUEST_COOLDOWN.clear();
    }
}
