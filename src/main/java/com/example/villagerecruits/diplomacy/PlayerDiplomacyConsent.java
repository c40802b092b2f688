/*
 * Holds back alliance and peace changes that involve a player-led faction and turns each into a
 * chat offer for that faction's leader, who answers by clicking a button that runs a command
 * carrying the offer id to respond. interceptPair and interceptAction decide whether a change is
 * gated. offer records it in PENDING and OPEN_PAIRS and messages the leader, respond applies or
 * refuses it, and tick drops offers whose deadline has passed. Each PENDING entry has its pair key
 * in OPEN_PAIRS, and close, tick and clearAll remove from both, so a pair holds at most one open
 * offer at a time, whichever order the two ids are given in.
 */
package com.example.villagerecruits.diplomacy;

import com.example.villagerecruits.announce.VillageAnnouncer;
import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.structures.workers.PlayerBuildConsent;
import com.talhanation.recruits.FactionEvents;
import com.talhanation.recruits.world.RecruitsDiplomacyManager;
import com.talhanation.recruits.world.RecruitsFaction;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * Turns alliance and peace changes that involve a player-led faction into an
 * offer, sent to that faction's leader with a click to accept or refuse.
 * Offers nobody answers expire without effect. Declarations of war are not
 * gated here.
 */
public final class PlayerDiplomacyConsent {

    /**
     * One pending offer. {@code status} is what the pair becomes on acceptance,
     * {@code expected} the relation when the offer was made, and
     * {@code refuse*} an optional relation applied on refusal.
     */
    private static final class Offer {
        /**
         * Taken from nextId. It is the key in PENDING and the number carried in both the accept
         * and the refuse command.
         */
        final int id;
        final String playerFactionId;
        final String otherFactionId;
        final RecruitsDiplomacyManager.DiplomacyStatus status;
        /**
         * Relation read from the manager when the offer was made. respond applies an acceptance
         * only if the relation still equals it, and uses it to tell whether accepting would end a
         * war.
         */
        final RecruitsDiplomacyManager.DiplomacyStatus expected;
        /**
         * The leader who was asked. respond takes an answer only from this player, and only while
         * they still lead the faction.
         */
        final UUID leaderId;
        /**
         * Absolute game tick, the offer time plus the configured window. tick drops the offer once
         * the current tick reaches it.
         */
        final long expireTick;
        /** May be null; then a refusal changes nothing. */
        final String refuseFactionId;
        /**
         * Applied between playerFactionId and refuseFactionId on refusal, and only when both this
         * and refuseFactionId are non-null.
         */
        final RecruitsDiplomacyManager.DiplomacyStatus refuseStatus;

        Offer(int id, String playerFactionId, String otherFactionId,
              RecruitsDiplomacyManager.DiplomacyStatus status,
              RecruitsDiplomacyManager.DiplomacyStatus expected,
              UUID leaderId, long expireTick,
              String refuseFactionId,
              RecruitsDiplomacyManager.DiplomacyStatus refuseStatus) {
            this.id = id;
            this.playerFactionId = playerFactionId;
            this.otherFactionId = otherFactionId;
            this.status = status;
            this.expected = expected;
            this.leaderId = leaderId;
            this.expireTick = expireTick;
            this.refuseFactionId = refuseFactionId;
            this.refuseStatus = refuseStatus;
        }

        /**
         * Gives the same key that offer added to OPEN_PAIRS, so close and tick remove exactly that
         * pair's entry.
         */
        String pairKey() {
            return PlayerDiplomacyConsent.pairKey(playerFactionId, otherFactionId);
        }
    }

    // id -> offer
    private static final Map<Integer, Offer> PENDING = new LinkedHashMap<>();
    // "A|B" unordered, one open offer per pair
    private static final Set<String> OPEN_PAIRS = new HashSet<>();

    /**
     * Starts at 1 and only rises. clearAll leaves it alone, so a button from a cleared offer
     * cannot match a later offer.
     */
    private static int nextId = 1;

    private PlayerDiplomacyConsent() {
    }

    /**
     * Gate a relation change between two factions.
     */
    public static boolean interceptPair(ServerLevel level, String a, String b,
                                        RecruitsDiplomacyManager.DiplomacyStatus next) {
        if (!enabled()) return false;
        boolean playerA = PlayerBuildConsent.isPlayerFaction(a);
        boolean playerB = PlayerBuildConsent.isPlayerFaction(b);
        if (!playerA && !playerB) return false;   // neither side a player

        // War is not put to the player faction's leader.
        if (next == RecruitsDiplomacyManager.DiplomacyStatus.ENEMY) return false;
        // When both sides are player factions, the method returns true and records no offer, so
        // neither leader is asked. A war change between them has already returned false just
        // above.
        if (playerA && playerB) return true;      // two leaders: theirs to settle, not one offer's

        // Exactly one side is a player faction here, and its leader is asked. No refusal fallback
        // is passed, so a refusal leaves the relation as it is.
        String playerId = playerA ? a : b;
        String otherId  = playerA ? b : a;
        return offer(level, playerId, otherId, next, null, null);
    }

    /**
     * Gate a change started by {@code actor}. If the actor is a player faction,
     * its leader gets the offer, and a refusal applies the given fallback
     * relation instead.
     */
    public static boolean interceptAction(ServerLevel level, String actor, String other,
                                          RecruitsDiplomacyManager.DiplomacyStatus next,
                                          String refuseFactionId,
                                          RecruitsDiplomacyManager.DiplomacyStatus refuseStatus) {
        if (!enabled()) return false;
        if (!PlayerBuildConsent.isPlayerFaction(actor)) {
            // Not started by a player faction: handle it as a plain pair change.
            return interceptPair(level, actor, other, next);
        }
        // Unlike interceptPair, this path does not let war through. An ENEMY change from a player
        // actor also becomes an offer, which headline words as an ally's call to war.
        return offer(level, actor, other, next, refuseFactionId, refuseStatus);
    }

    /**
     * Record one offer for the player faction's leader and send it to them in
     * chat. Only one offer per pair is open at a time.
     */
    private static boolean offer(ServerLevel level, String playerFactionId, String otherFactionId,
                                 RecruitsDiplomacyManager.DiplomacyStatus status,
                                 String refuseFactionId,
                                 RecruitsDiplomacyManager.DiplomacyStatus refuseStatus) {
        // Returns true on every path, including the early ones that record and send nothing.
        if (level == null || playerFactionId == null || otherFactionId == null) return true;
        String key = pairKey(playerFactionId, otherFactionId);
        if (OPEN_PAIRS.contains(key)) return true;   // a decision is already sitting with a leader

        UUID leaderId = leaderOf(playerFactionId);
        if (leaderId == null) return true;          // no leader to ask
        ServerPlayer leader = level.m_7654_().m_6846_().m_11259_(leaderId);
        if (leader == null) return true;            // offline, nobody to answer

        RecruitsDiplomacyManager diplo = FactionEvents.recruitsDiplomacyManager;
        if (diplo == null) return true;
        RecruitsDiplomacyManager.DiplomacyStatus current =
                diplo.getRelation(playerFactionId, otherFactionId);

        // The window is in ticks, at 20 ticks a second. A window of 1200 is shown as 60s, and
        // because the integer division drops the remainder, 1210 also shows as 60s.
        long window = VRConfig.COMMON.PLAYER_DIPLOMACY_OFFER_TICKS.get();
        // Post-increment: the first offer gets id 1 and leaves nextId at 2.
        int id = nextId++;
        PENDING.put(id, new Offer(id, playerFactionId, otherFactionId, status,
                current, leaderId, level.m_46467_() + window,
                refuseFactionId, refuseStatus));
        // Added together with the PENDING entry, which keeps the one-offer-per-pair check above in
        // step with the pending map.
        OPEN_PAIRS.add(key);

        Component other = VillageAnnouncer.factionDisplayName(level, otherFactionId);
        long seconds = window / 20L;
        // Built as a gold tag, the headline, a grey deadline, then the two buttons separated by a
        // space. Both buttons carry the same id and differ only in accept.
        MutableComponent msg = Component.m_237113_("[Diplomacy] ").m_130940_(ChatFormatting.GOLD)
                .m_7220_(headline(status, other))
                .m_7220_(Component.m_237113_(" You have " + seconds + "s to answer. ")
                        .m_130940_(ChatFormatting.GRAY))
                .m_7220_(button("[ACCEPT]", ChatFormatting.GREEN, id, true, status, other))
                .m_7220_(Component.m_237113_(" "))
                .m_7220_(button("[REFUSE]", ChatFormatting.RED, id, false, status, other));
        leader.m_213846_(msg);
        return true;
    }

    /**
     * Send an offer to a player faction on behalf of another faction. Returns
     * false if that faction has no leader online.
     */
    public static boolean requestFromInitiator(ServerLevel level, String targetPlayerFactionId,
                                               String requesterFactionId,
                                               RecruitsDiplomacyManager.DiplomacyStatus status) {
        if (level == null || targetPlayerFactionId == null || requesterFactionId == null) return false;
        UUID leaderId = leaderOf(targetPlayerFactionId);
        if (leaderId == null) return false;
        ServerPlayer leader = level.m_7654_().m_6846_().m_11259_(leaderId);
        if (leader == null) return false;
        // The leader lookup is done here as well so that false can be reported. The method still
        // returns true whenever the leader is online, even when offer records nothing because the
        // pair already has an open offer.
        offer(level, targetPlayerFactionId, requesterFactionId, status, null, null);
        return true;
    }

    // ------------------------------------------------------------------
    // Rendering
    // ------------------------------------------------------------------

    private static MutableComponent headline(RecruitsDiplomacyManager.DiplomacyStatus status, Component other) {
        // ALLY and ENEMY get their own wording. NEUTRAL and any other status fall through to the
        // peace text.
        return switch (status) {
            case ALLY -> Component.m_237113_("").m_130940_(ChatFormatting.GREEN)
                    .m_7220_(other.m_6881_().m_130940_(ChatFormatting.WHITE))
                    .m_7220_(Component.m_237113_(" offers your faction an alliance.")
                            .m_130940_(ChatFormatting.GREEN));
            case ENEMY -> Component.m_237113_("Your ally calls you to war against ")
                    .m_130940_(ChatFormatting.RED)
                    .m_7220_(other.m_6881_().m_130940_(ChatFormatting.WHITE))
                    .m_7220_(Component.m_237113_(".").m_130940_(ChatFormatting.RED));
            default -> Component.m_237113_("").m_130940_(ChatFormatting.YELLOW)
                    .m_7220_(other.m_6881_().m_130940_(ChatFormatting.WHITE))
                    .m_7220_(Component.m_237113_(" sues for peace.").m_130940_(ChatFormatting.YELLOW));
        };
    }

    private static MutableComponent button(String label, ChatFormatting color, int id, boolean accept,
                                           RecruitsDiplomacyManager.DiplomacyStatus status,
                                           Component other) {
        // Hover text depends on both the status and the button side. For ENEMY, the refusal hover
        // speaks of breaking the alliance, which happens only if the offer carries that fallback
        // relation.
        String hover = switch (status) {
            case ALLY  -> accept ? "Sign the alliance" : "Turn down the alliance";
            case ENEMY -> accept ? "Declare war and honour the alliance"
                    : "Refuse — this will break the alliance instead";
            default -> accept ? "Sign the peace" : "Fight on";
        };
        // The click runs the diplomacy command with the answer and the id. For example, accepting
        // offer 7 runs "/village_leader diplomacy accept 7".
        return Component.m_237113_(label).m_130948_(Style.f_131099_
                .m_131140_(color)
                .m_131136_(true)
                .m_131142_(new ClickEvent(ClickEvent.Action.RUN_COMMAND,
                        "/village_leader diplomacy " + (accept ? "accept " : "refuse ") + id))
                .m_131144_(new HoverEvent(HoverEvent.Action.f_130831_,
                        Component.m_237113_(hover + ": " + other.getString()))));
    }

    // ------------------------------------------------------------------
    // Resolution
    // ------------------------------------------------------------------

    public static void respond(ServerPlayer player, int id, boolean accept) {
        if (player == null) return;
        // A null player or one not in a ServerLevel is ignored without any message.
        if (!(player.m_9236_() instanceof ServerLevel level)) return;
        Offer offer = PENDING.get(id);
        if (offer == null) {
            player.m_213846_(Component.m_237113_("That offer is no longer on the table.")
                    .m_130940_(ChatFormatting.RED));
            return;
        }
        // Both checks must pass: the player must be the leader the offer was sent to, and must
        // still lead the faction now. A newly chosen leader cannot answer an offer made to the
        // previous one.
        if (!player.m_20148_().equals(offer.leaderId)
                || !LeaderInteractionManager.isFactionLeader(player, offer.playerFactionId)) {
            player.m_213846_(Component.m_237113_("Only your faction leader can answer that.")
                    .m_130940_(ChatFormatting.RED));
            return;
        }
        // The offer is closed before the outcome is decided, so every later return, including a
        // stale or peace-locked acceptance, still ends it and frees the pair for a new offer.
        close(offer);
        RecruitsDiplomacyManager diplo = FactionEvents.recruitsDiplomacyManager;
        if (diplo == null) return;

        Component other = VillageAnnouncer.factionDisplayName(level, offer.otherFactionId);

        if (!accept) {
            // A refusal applies the fallback relation, if the offer named one.
            player.m_213846_(Component.m_237113_("[Diplomacy] ").m_130940_(ChatFormatting.GOLD)
                    .m_7220_(Component.m_237113_("You turned down ").m_130940_(ChatFormatting.YELLOW))
                    .m_7220_(other.m_6881_().m_130940_(ChatFormatting.WHITE))
                    .m_7220_(Component.m_237113_(".").m_130940_(ChatFormatting.YELLOW)));
            // Offers from interceptPair and requestFromInitiator carry neither value, so refusing
            // them only sends the message above.
            if (offer.refuseFactionId != null && offer.refuseStatus != null) {
                VRDiplomacy.setSymmetric(diplo, offer.playerFactionId,
                        offer.refuseFactionId, offer.refuseStatus, level);
                VillageAnnouncer.announceDiplomacy(level, offer.playerFactionId,
                        offer.refuseFactionId, offer.refuseStatus);
            }
            return;
        }

        // The relation may have changed while the offer was pending; a stale
        // acceptance is not applied.
        if (diplo.getRelation(offer.playerFactionId, offer.otherFactionId) != offer.expected) {
            player.m_213846_(Component.m_237113_("[Diplomacy] ").m_130940_(ChatFormatting.GOLD)
                    .m_7220_(Component.m_237113_("Too late — things have changed with ")
                            .m_130940_(ChatFormatting.RED))
                    .m_7220_(other.m_6881_().m_130940_(ChatFormatting.WHITE))
                    .m_7220_(Component.m_237113_(".").m_130940_(ChatFormatting.RED)));
            return;
        }

        // Leaving a war is refused while the pair is peace-locked by an assault.
        if (offer.expected == RecruitsDiplomacyManager.DiplomacyStatus.ENEMY
                && offer.status != RecruitsDiplomacyManager.DiplomacyStatus.ENEMY
                && AssaultManager.isPeaceLocked(level, offer.playerFactionId,
                        offer.otherFactionId, level.m_46467_())) {
            player.m_213846_(Component.m_237113_("[Diplomacy] ").m_130940_(ChatFormatting.GOLD)
                    .m_7220_(Component.m_237113_("Not while the fighting lasts. Break off the battle first.")
                            .m_130940_(ChatFormatting.RED)));
            return;
        }

        // Written through VRDiplomacy, so both directions are set while its internal-write flag is
        // raised, and then announced.
        VRDiplomacy.setSymmetric(diplo, offer.playerFactionId, offer.otherFactionId,
                offer.status, level);
        VillageAnnouncer.announceDiplomacy(level, offer.playerFactionId,
                offer.otherFactionId, offer.status);
    }

    /** Expire offers nobody answered. */
    public static void tick(ServerLevel level) {
        // Returns early without reading the time when nothing is pending.
        if (PENDING.isEmpty()) return;
        long now = level.m_46467_();
        Iterator<Map.Entry<Integer, Offer>> it = PENDING.entrySet().iterator();
        while (it.hasNext()) {
            Offer offer = it.next().getValue();
            // Every entry is checked rather than stopping at the first unexpired one. The window
            // is read from config for each offer, so insertion order need not match deadline
            // order.
            if (now < offer.expireTick) continue;
            // Removal goes through the iterator, which lets entries be dropped during the loop
            // without a ConcurrentModificationException.
            it.remove();
            OPEN_PAIRS.remove(offer.pairKey());
            // Expiry is silent.
        }
    }

    /**
     * Drops every pending offer without messages. Buttons already in chat then get the "no longer
     * on the table" reply.
     */
    public static void clearAll() {
        PENDING.clear();
        OPEN_PAIRS.clear();
    }

    // ------------------------------------------------------------------
    // Helpers
    // ------------------------------------------------------------------

    private static void close(Offer offer) {
        PENDING.remove(offer.id);
        OPEN_PAIRS.remove(offer.pairKey());
    }

    private static boolean enabled() {
        return VRConfig.COMMON.PLAYER_DIPLOMACY_CONSENT.get();
    }

    /** Unordered key for a faction pair. */
    private static String pairKey(String a, String b) {
        // Orders the ids with String.compareTo so either argument order gives one key:
        // pairKey("b", "a") and pairKey("a", "b") both give "a|b".
        return a.compareTo(b) <= 0 ? a + "|" + b : b + "|" + a;
    }

    private static UUID leaderOf(String factionId) {
        // Any failure during the lookup, including an unset faction manager, becomes null. Callers
        // treat that the same as a faction with no leader.
        try {
            RecruitsFaction rf = FactionEvents.recruitsFactionManager.getFactionByStringID(factionId);
            return rf == null ? null : rf.getTeamLeaderUUID();
        } catch (Throwable ignored) {
            return null;
        }
    }
}
