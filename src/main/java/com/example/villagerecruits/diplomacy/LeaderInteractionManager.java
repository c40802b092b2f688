/*
 * Runs a chat-menu conversation between a player and a recruit leader. openMenu and the other
 * menus build rows of clickable buttons that run /village_leader subcommands, and separate public
 * methods carry out the food, order, permission and war actions, each answering with a leader
 * line. Every order and permission action goes through orderCtx. orderCtx refuses unless the
 * caller leads a player faction, and it returns the nearest village center of that faction. War
 * requests are not settled at once: requestWar queues a PendingWar with a due tick, and tick must
 * be called repeatedly so decide can run its checks and possibly launch an assault. The food
 * cooldown map and the pending war list are static and shared by all players; cooldown entries go
 * away only through reset, while queued wars leave when tick resolves them or reset clears them.
 */
package com.example.villagerecruits.diplomacy;

import com.example.villagerecruits.assessment.FactionAssessment;
import com.example.villagerecruits.assessment.FactionAssessmentManager;
import com.example.villagerecruits.claim.VillageClaimIntegration;
import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.faction.PlayerAutoOrders;
import com.example.villagerecruits.faction.PlayerVillagePermissions;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.example.villagerecruits.npcgroups.VillageNPCGroupManager;
import com.example.villagerecruits.structures.workers.PlayerBuildConsent;
import com.talhanation.recruits.FactionEvents;
import com.talhanation.recruits.entities.AbstractRecruitEntity;
import com.talhanation.recruits.world.RecruitsDiplomacyManager;
import com.talhanation.recruits.world.RecruitsFaction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Conversazione con il leader tramite un menù in chat. Ogni risposta è una riga in chat
 * col nome del leader; una richiesta di guerra passa da un breve ritardo risolto in tick.
 */
public class LeaderInteractionManager {

    /**
     * Distance used twice in decide, in the same units as the block positions: to measure each
     * side's local strength around its center, and to find the attacker's NPC group near its own
     * center.
     */
    private static final double LOCAL_RADIUS = 120.0;
    /** Minimo di truppe oltre le guardie che il leader tiene per difesa, prima di marciare. */
    private static final int MIN_ATTACKERS = 5;

    // ── Cibo ────────────────────────────────────────────────────────────────────────
    private static final Map<UUID, Long> FOOD_NEXT_TIME = new HashMap<>(); // player → prossimo serving
    // ── Dichiarazione di guerra (in attesa di "riflessione") ────────────────────────
    private static final List<PendingWar> PENDING_WARS = new ArrayList<>();

    /**
     * One queued war request, holding the requester, both faction ids, the attacker center fixed
     * when the request was made, and the due tick. Every field is final, so an entry is never
     * updated; tick removes it once it has been decided.
     */
    private static final class PendingWar {
        final UUID playerId;
        final String attackerFactionId;
        final String targetFactionId;
        final BlockPos attackerCenter;
        /**
         * Absolute tick value, equal to the request tick plus LEADER_WAR_THINK_TICKS. tick() skips
         * the entry while the current tick is below it.
         */
        final long dueTick;

        PendingWar(UUID playerId, String attackerFactionId, String targetFactionId,
                   BlockPos attackerCenter, long dueTick) {
            this.playerId = playerId;
            this.attackerFactionId = attackerFactionId;
            this.targetFactionId = targetFactionId;
            this.attackerCenter = attackerCenter;
            this.dueTick = dueTick;
        }
    }

    /**
     * All state is static, so it is shared by every level passed to tick and lasts until reset is
     * called.
     */
    private LeaderInteractionManager() {}

    // ═════════════════════════════════════════════════════════════════════════════
    //  /village_leader → menù
    // ═════════════════════════════════════════════════════════════════════════════

    /** Apre il menù del leader. Il pulsante guerra appare solo per fazioni non di giocatori. */
    public static void openMenu(ServerPlayer player, AbstractRecruitEntity leader) {
        // Returns without any reply when an argument is null or the interaction toggle is off.
        if (player == null || leader == null) return;
        if (!VRConfig.COMMON.LEADER_INTERACTION_ENABLED.get()) return;

        String leaderName = leader.m_7755_().getString();
        VillageFaction faction = VillageFactionManager.getFactionForPlayer(player);
        // A player with no faction counts as a non-player faction here. Such a player is still
        // shown Request War and Start Rebellion, but sendWarTargets later refuses them with "You
        // are not one of ours."
        boolean playerFaction = faction != null && PlayerBuildConsent.isPlayerFaction(faction.id);

        // Every menu starts with the leader's name and the Get Food button. Each later button is
        // appended after a two-space gap, and the result is reassigned to msg.
        MutableComponent msg = speaker(leaderName)
                .m_7220_(Component.m_237113_("What do you need, soldier? ")
                        .m_130940_(ChatFormatting.YELLOW))
                // [Get Food] sempre disponibile
                .m_7220_(button("[Get Food]", ChatFormatting.GREEN, "/village_leader food",
                        "Ask the leader for free bread"));

        // In a player faction, a member who is not the faction leader sees only Get Food, plus
        // Hire Troops if it is enabled. The leader also gets the Orders and Permissions buttons,
        // and the methods behind them recheck leadership through orderCtx.
        if (playerFaction) {
            // Ordini automatici: solo al leader della fazione
            if (isFactionLeader(player, faction.id)) {
                msg = msg.m_7220_(Component.m_237113_("  "))
                        .m_7220_(button("[Village Orders]", ChatFormatting.LIGHT_PURPLE,
                                "/village_leader orders",
                                "Tell this village to attack or expand on its own"));
                msg = msg.m_7220_(Component.m_237113_("  "))
                        .m_7220_(button("[Village Permissions]", ChatFormatting.BLUE,
                                "/village_leader perms",
                                "Choose whether your members can break blocks or open chests here"));
            }
        } else {
            msg = msg.m_7220_(Component.m_237113_("  "))
                    .m_7220_(button("[Request War]", ChatFormatting.RED, "/village_leader warlist",
                            "Ask the leader to go to war with another faction"));
        }

        // Hire Troops depends only on its config toggle, whatever kind of faction the player is
        // in.
        if (VRConfig.COMMON.LEADER_HIRE_ENABLED.get()) {
            msg = msg.m_7220_(Component.m_237113_("  "))
                    .m_7220_(button("[Hire Troops]", ChatFormatting.AQUA, "/village_leader hire",
                            "Buy elite troops for emeralds"));
        }

        // Rebellion is offered only outside player factions, which includes players with no
        // faction at all.
        if (!playerFaction && VRConfig.COMMON.LEADER_REBEL_ENABLED.get()) {
            msg = msg.m_7220_(Component.m_237113_("  "))
                    .m_7220_(button("[Start Rebellion]", ChatFormatting.DARK_RED,
                            "/village_leader rebel",
                            "Convince the leader to break away and found your own faction"));
        }

        player.m_213846_(msg);
    }

    // ═════════════════════════════════════════════════════════════════════════════
    //  Ordini automatici (attacco / espansione) per la fazione del giocatore
    // ═════════════════════════════════════════════════════════════════════════════

    /** Mostra lo stato attuale degli interruttori e li fa attivare dalla chat. */
    public static void openOrders(ServerPlayer player) {
        // When orderCtx returns null it has already sent the reason to the player, so this method
        // just stops.
        if (player == null) return;
        if (!VRConfig.COMMON.LEADER_INTERACTION_ENABLED.get()) return;
        Ctx ctx = orderCtx(player);
        if (ctx == null) return;

        // Both toggles are read by level and village center, so each village of a faction keeps
        // its own settings.
        boolean atk = PlayerAutoOrders.isAttackEnabled(ctx.level, ctx.center);
        boolean exp = PlayerAutoOrders.isExpandEnabled(ctx.level, ctx.center);

        // The header shows two coordinates of the chosen center, so the player can tell which
        // village the nearest-center lookup picked.
        player.m_213846_(leaderLine("Orders for the village at [" + ctx.center.m_123341_()
                + ", " + ctx.center.m_123343_() + "]:"));

        // Each button's command carries the inverse of the current state. For example, when auto
        // attack is ON the button reads [Stand Down] and runs "/village_leader autoattack false".
        // The orders menu is not redrawn after a toggle.
        player.m_213846_(Component.m_237113_("  ")
                .m_7220_(Component.m_237113_("Auto Attack: ").m_130940_(ChatFormatting.YELLOW))
                .m_7220_(state(atk)).m_7220_(Component.m_237113_("  "))
                .m_7220_(button(atk ? "[Stand Down]" : "[Attack On Sight]",
                        atk ? ChatFormatting.GRAY : ChatFormatting.RED,
                        "/village_leader autoattack " + !atk,
                        atk ? "Stop raiding enemies on their own"
                            : "Let this village pick its own targets and raid them")));

        player.m_213846_(Component.m_237113_("  ")
                .m_7220_(Component.m_237113_("Auto Expand: ").m_130940_(ChatFormatting.YELLOW))
                .m_7220_(state(exp)).m_7220_(Component.m_237113_("  "))
                .m_7220_(button(exp ? "[Stay Put]" : "[Settle New Land]",
                        exp ? ChatFormatting.GRAY : ChatFormatting.GREEN,
                        "/village_leader autoexpand " + !exp,
                        exp ? "Stop founding new villages"
                            : "Let this village found new villages when it is rich enough")));
    }

    /**
     * The context is computed again when the button is clicked. If the player has moved since the
     * menu was drawn, the village changed is the one nearest them now, which may not be the one
     * shown.
     */
    public static void setAutoAttack(ServerPlayer player, boolean on) {
        Ctx ctx = orderCtx(player);
        if (ctx == null) return;
        PlayerAutoOrders.setAttack(ctx.level, ctx.center, on);
        player.m_213846_(leaderLine(on
                ? "Understood. We will strike our enemies when the odds favour us."
                : "As you wish. We will not march unless you order it."));
    }

    /**
     * Same flow as setAutoAttack, applied to the expand toggle.
     */
    public static void setAutoExpand(ServerPlayer player, boolean on) {
        Ctx ctx = orderCtx(player);
        if (ctx == null) return;
        PlayerAutoOrders.setExpand(ctx.level, ctx.center, on);
        player.m_213846_(leaderLine(on
                ? "Understood. We will send settlers out once we can afford it."
                : "As you wish. We will settle no new land."));
    }

    // ═════════════════════════════════════════════════════════════════════════════
    //  Permessi mirati: chi può rompere / aprire i baule di UN villaggio
    // ═════════════════════════════════════════════════════════════════════════════

    /** Elenca i membri online della fazione col leader, con un interruttore rompi/baule per ciascuno. */
    public static void openPermissions(ServerPlayer player) {
        if (player == null) return;
        if (!VRConfig.COMMON.LEADER_INTERACTION_ENABLED.get()) return;
        Ctx ctx = orderCtx(player);
        if (ctx == null) return;

        player.m_213846_(leaderLine("Permissions for the village at [" + ctx.center.m_123341_()
                + ", " + ctx.center.m_123343_() + "]:"));

        // Only online players are listed. Grants held by offline members stay as they are, but
        // this menu cannot edit them.
        List<ServerPlayer> members = factionMembers(ctx.level, ctx.faction.id, player.m_20148_());
        if (members.isEmpty()) {
            player.m_213846_(Component.m_237113_(
                    "  (No other faction members online. You already have full access here.)")
                    .m_130940_(ChatFormatting.GRAY));
            return;
        }

        // Grants are read through a numeric key derived from the center, while the setters are
        // given the BlockPos itself.
        long ck = VillageFaction.centerKey(ctx.center);
        for (ServerPlayer member : members) {
            // The UUID string is embedded in the click commands, and the permission setters parse
            // it back from there.
            String uuid = member.m_20148_().toString();
            boolean brk = PlayerVillagePermissions.isBreakGranted(ctx.level, ck, member.m_20148_());
            boolean chest = PlayerVillagePermissions.isChestGranted(ctx.level, ck, member.m_20148_());

            // Each member gets one line: the name, then the break state and its toggle, then the
            // chest state and its toggle. Each toggle's command holds the member's UUID and the
            // inverse of the current state.
            player.m_213846_(Component.m_237113_("  ")
                    .m_7220_(Component.m_237113_(member.m_36316_().getName())
                            .m_130940_(ChatFormatting.AQUA))
                    .m_7220_(Component.m_237113_("  break ").m_130940_(ChatFormatting.YELLOW))
                    .m_7220_(state(brk))
                    .m_7220_(Component.m_237113_(" "))
                    .m_7220_(button(brk ? "[Revoke]" : "[Allow]",
                            brk ? ChatFormatting.GRAY : ChatFormatting.GREEN,
                            "/village_leader breakperm " + uuid + " " + !brk,
                            brk ? "Stop " + member.m_36316_().getName() + " breaking village blocks"
                                : "Let " + member.m_36316_().getName() + " break village blocks here"))
                    .m_7220_(Component.m_237113_("   chest ").m_130940_(ChatFormatting.YELLOW))
                    .m_7220_(state(chest))
                    .m_7220_(Component.m_237113_(" "))
                    .m_7220_(button(chest ? "[Revoke]" : "[Allow]",
                            chest ? ChatFormatting.GRAY : ChatFormatting.GREEN,
                            "/village_leader chestperm " + uuid + " " + !chest,
                            chest ? "Stop " + member.m_36316_().getName() + " opening village chests"
                                  : "Let " + member.m_36316_().getName() + " open village chests here")));
        }
    }

    public static void setBreakPermission(ServerPlayer player, String uuidStr, boolean on) {
        Ctx ctx = orderCtx(player);
        if (ctx == null) return;
        UUID target = parseUuid(uuidStr);
        if (target == null) {
            player.m_213846_(leaderLine("I don't know that person."));
            return;
        }
        PlayerVillagePermissions.setBreakGranted(ctx.level, ctx.center, target, on);
        // If the target is offline, the confirmation shows the shortened UUID from nameOf instead
        // of a name.
        String name = nameOf(ctx.level, target);
        player.m_213846_(leaderLine(on
                ? name + " may now break and rebuild this village."
                : name + " may no longer break this village's stones."));
        // openPermissions runs orderCtx and the config check again, so the redrawn list shows the
        // value just stored.
        openPermissions(player); // ridisegna il menù aggiornato
    }

    /**
     * Mirror of setBreakPermission for chest access, also ending with a redraw of the list.
     */
    public static void setChestPermission(ServerPlayer player, String uuidStr, boolean on) {
        Ctx ctx = orderCtx(player);
        if (ctx == null) return;
        UUID target = parseUuid(uuidStr);
        if (target == null) {
            player.m_213846_(leaderLine("I don't know that person."));
            return;
        }
        PlayerVillagePermissions.setChestGranted(ctx.level, ctx.center, target, on);
        String name = nameOf(ctx.level, target);
        player.m_213846_(leaderLine(on
                ? name + " may now take from this village's stores."
                : name + " may no longer open this village's stores."));
        openPermissions(player);
    }

    /** Altri giocatori della fazione, online ora (escluso {@code exclude}). */
    private static List<ServerPlayer> factionMembers(ServerLevel level, String factionId,
                                                     UUID exclude) {
        List<ServerPlayer> out = new ArrayList<>();
        // A null faction id gives an empty list rather than matching players who have no faction.
        if (factionId == null) return out;
        for (ServerPlayer p : level.m_7654_().m_6846_().m_11314_()) {
            // A player is kept only if p.m_5647_() is non-null and its m_5758_() string equals the
            // faction id. decide uses the same pairing to confirm the requester still belongs to
            // the attacking faction.
            if (p.m_20148_().equals(exclude)) continue;
            if (p.m_5647_() == null) continue;
            if (!factionId.equals(p.m_5647_().m_5758_())) continue;
            out.add(p);
        }
        return out;
    }

    private static UUID parseUuid(String s) {
        // UUID.fromString throws IllegalArgumentException on a malformed string. That exception
        // becomes null here, and the callers turn the null into a refusal line.
        try { return UUID.fromString(s); } catch (IllegalArgumentException e) { return null; }
    }

    /** Nome del giocatore se online, altrimenti i primi 8 caratteri dell'UUID. */
    private static String nameOf(ServerLevel level, UUID id) {
        // When the player is offline, the fallback keeps the first eight characters of the UUID
        // text; for example, "a1b2c3d4-..." is shown as "a1b2c3d4".
        ServerPlayer p = level.m_7654_().m_6846_().m_11259_(id);
        if (p != null) return p.m_36316_().getName();
        String s = id.toString();
        return s.substring(0, Math.min(8, s.length()));
    }

    /** Livello + fazione + centro del villaggio più vicino al giocatore, con guardie dei ruoli. */
    private record Ctx(ServerLevel level, VillageFaction faction, BlockPos center) {}

    /**
     * Runs four checks in order: the caller has a faction, that faction is a player faction, the
     * caller is its leader, and the faction has a center. Each failure sends its own refusal line
     * and returns null, and the callers rely on that message already having been sent.
     */
    private static Ctx orderCtx(ServerPlayer player) {
        if (player == null) return null;
        ServerLevel level = player.m_284548_();
        VillageFaction faction = VillageFactionManager.getFactionForPlayer(player);
        if (faction == null) {
            player.m_213846_(leaderLine("You are not one of ours."));
            return null;
        }
        if (!PlayerBuildConsent.isPlayerFaction(faction.id)) {
            player.m_213846_(leaderLine("This village answers to no one but itself."));
            return null;
        }
        if (!isFactionLeader(player, faction.id)) {
            player.m_213846_(leaderLine("Only our leader can give that order."));
            return null;
        }
        // The center is the one nearest the player's current position, so with several villages
        // the one acted on depends on where the leader is standing.
        BlockPos center = VillageFactionManager.getNearestCenterOfFaction(level, faction,
                player.m_20183_());
        if (center == null) {
            player.m_213846_(leaderLine("We have no village here to command."));
            return null;
        }
        return new Ctx(level, faction, center);
    }

    /** true se il giocatore è il leader della propria fazione (Recruits TeamLeader). */
    public static boolean isFactionLeader(ServerPlayer player, String factionId) {
        // Any throwable from the recruits lookup is caught and treated as "not leader", including
        // the one raised when the static manager field is null. This also hides the leader-only
        // buttons in openMenu. An unknown faction id, or a faction with a different leader UUID,
        // also gives false.
        try {
            RecruitsFaction rf = FactionEvents.recruitsFactionManager.getFactionByStringID(factionId);
            return rf != null && player.m_20148_().equals(rf.getTeamLeaderUUID());
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Green ON or gray OFF, the state marker shown in both the orders lines and the permission
     * lines.
     */
    private static MutableComponent state(boolean on) {
        return on ? Component.m_237113_("ON").m_130940_(ChatFormatting.GREEN)
                  : Component.m_237113_("OFF").m_130940_(ChatFormatting.GRAY);
    }

    // ═════════════════════════════════════════════════════════════════════════════
    //  Cibo: una razione di pane a player, con cooldown
    // ═════════════════════════════════════════════════════════════════════════════

    public static void giveFood(ServerPlayer player) {
        if (player == null) return;
        if (!VRConfig.COMMON.LEADER_INTERACTION_ENABLED.get()) return;
        ServerLevel level = player.m_284548_();

        // Membership in any faction is enough to get food. Unlike the war actions, no id prefix or
        // player-faction check is made.
        VillageFaction faction = VillageFactionManager.getFactionForPlayer(player);
        if (faction == null) {
            player.m_213846_(leaderLine("You are not one of ours."));
            return;
        }
        long now = level.m_46467_();
        long cooldown = VRConfig.COMMON.LEADER_FOOD_COOLDOWN_TICKS.get();
        // A player who has never been served reads 0, so their first request passes as long as the
        // tick is not negative.
        long next = FOOD_NEXT_TIME.getOrDefault(player.m_20148_(), 0L);
        if (now < next) {
            // Rounds the remaining ticks up to whole seconds at 20 ticks each. For example, next
            // 1000 and now 961 give (39+19)/20 = 2 s, and a single tick left still shows 1 s
            // rather than 0.
            long secs = (next - now + 19) / 20;
            player.m_213846_(leaderLine("I just gave you food. Come back in " + secs + "s."));
            return;
        }

        int amount = VRConfig.COMMON.LEADER_FOOD_AMOUNT.get();
        ItemStack bread = new ItemStack(Items.f_42406_, amount);
        // Bread that could not be added is passed to the drop call, so the player gets the full
        // amount either way.
        boolean added = player.m_150109_().m_36054_(bread);
        if (!added && !bread.m_41619_()) {
            player.m_36176_(bread, false); // fallback: lascia a terra se l'inventario è pieno
        }
        // The cooldown starts after every serving, whether the bread went into the inventory or
        // was dropped. Entries are not removed here, so the map keeps one entry for each player
        // ever served until reset.
        FOOD_NEXT_TIME.put(player.m_20148_(), now + cooldown);
        player.m_213846_(leaderLine("Here, take this bread for you and your soldiers."));
    }

    // ═════════════════════════════════════════════════════════════════════════════
    //  Guerra: il leader decide dopo un breve "pensiero"
    // ═════════════════════════════════════════════════════════════════════════════

    /**
     * Elenca i bersagli possibili per la fazione del giocatore: fazioni non alleate con
     * almeno un villaggio entro ATTACK_RADIUS dai nostri.
     */
    public static void sendWarTargets(ServerPlayer player) {
        if (player == null) return;
        if (!VRConfig.COMMON.LEADER_INTERACTION_ENABLED.get()) return;
        ServerLevel level = player.m_284548_();

        VillageFaction faction = VillageFactionManager.getFactionForPlayer(player);
        // Only factions whose id starts with "village_" may pick war targets. A faction with any
        // other id gets the same refusal as a player with no faction.
        if (faction == null || !faction.id.startsWith("village_")) {
            player.m_213846_(leaderLine("You are not one of ours."));
            return;
        }
        // A null diplomacy manager means relations cannot be read, so the request is refused
        // instead of treating every faction as a target.
        RecruitsDiplomacyManager diplo = FactionEvents.recruitsDiplomacyManager;
        if (diplo == null) {
            player.m_213846_(leaderLine("I cannot weigh a war right now."));
            return;
        }

        // Our own centers come from claims, or from the faction manager's list when there are no
        // claims. Target centers further down come only from claims.
        List<BlockPos> myCenters = resolveCenters(level, faction.id);
        if (myCenters.isEmpty()) {
            player.m_213846_(leaderLine("We have no land to march from."));
            return;
        }
        // The radius is squared once so that squared distances can be compared without square
        // roots. For example, a radius of 100 gives 10000, and a center 80 blocks off on one axis
        // and 60 on another (6400 + 3600) still counts.
        double radius = VRConfig.COMMON.ATTACK_RADIUS.get();
        double radiusSq = radius * radius;

        List<String> candidates = new ArrayList<>();
        // Any other faction whose relation is not ALLY becomes a candidate if any of its centers
        // lies within range of any of ours. This includes player factions and factions already at
        // war with us.
        for (VillageFaction other : VillageFactionManager.getAllFactions()) {
            if (other == null || other.id == null || other.id.equals(faction.id)) continue;
            // Alleati → mai
            RecruitsDiplomacyManager.DiplomacyStatus rel = diplo.getRelation(faction.id, other.id);
            if (rel == RecruitsDiplomacyManager.DiplomacyStatus.ALLY) continue;
            // Bersaglio qualsiasi fazione che abbia centri entro raggio
            List<BlockPos> theirCenters = VillageClaimIntegration.getCentersForFaction(level, other.id);
            if (theirCenters == null || theirCenters.isEmpty()) continue;
            boolean inRange = false;
            // The labelled break leaves both loops as soon as the first pair of centers in range
            // is found.
            outer:
            for (BlockPos c : myCenters) {
                for (BlockPos tc : theirCenters) {
                    if (c.m_123331_(tc) <= radiusSq) { inRange = true; break outer; }
                }
            }
            if (inRange) candidates.add(other.id);
        }

        if (candidates.isEmpty()) {
            // Prints the inputs that produced no target to the console, namely our center count,
            // the radius and the number of known factions.
            System.out.println("[VR LEADER] Nessun bersaglio per " + faction.id
                    + " (myCenters=" + myCenters.size()
                    + ", radius=" + radius
                    + ", fazioni=" + VillageFactionManager.getAllFactions().size() + ")");
            player.m_213846_(leaderLine("There is no one worth attacking nearby."));
            return;
        }

        player.m_213846_(leaderLine("Who shall we attack?"));
        // Each candidate gets its own line with a button carrying the faction id in the war
        // command.
        for (String id : candidates) {
            MutableComponent line = Component.m_237113_("  ")
                    .m_7220_(button("[" + id + "]", ChatFormatting.GOLD,
                            "/village_leader war " + id,
                            "Ask the leader to declare war on " + id));
            player.m_213846_(line);
        }
    }

    /** Il giocatore ha chiesto guerra: il leader "ci pensa" (ritardo), poi decide. */
    public static void requestWar(ServerPlayer player, String targetId) {
        if (player == null || targetId == null) return;
        if (!VRConfig.COMMON.LEADER_INTERACTION_ENABLED.get()) return;
        ServerLevel level = player.m_284548_();

        VillageFaction faction = VillageFactionManager.getFactionForPlayer(player);
        // Same id-prefix rule as sendWarTargets, so typing the war command directly does not skip
        // it.
        if (faction == null || !faction.id.startsWith("village_")) {
            player.m_213846_(leaderLine("You are not one of ours."));
            return;
        }
        if (targetId.equals(faction.id)) {
            player.m_213846_(leaderLine("I will not turn our blades on ourselves."));
            return;
        }
        // At this point the target only has to be a known faction. Alliance, distance, locks and
        // strength are all checked in decide, against the state at that later time.
        VillageFaction target = VillageFactionManager.getFaction(targetId);
        if (target == null) {
            player.m_213846_(leaderLine("I do not know who you mean."));
            return;
        }
        // The attacker center is fixed from the player's position when the request is made. decide
        // measures from it even if the player has moved during the delay.
        BlockPos attackerCenter = VillageFactionManager.getNearestCenterOfFaction(level, faction, player.m_20183_());
        if (attackerCenter == null) {
            player.m_213846_(leaderLine("We have no land to march from."));
            return;
        }

        // For example, a delay of 100 at tick 5000 gives a due tick of 5100, and the first tick()
        // call at or after 5100 resolves the request. Repeated requests are each queued as
        // separate entries.
        long delay = VRConfig.COMMON.LEADER_WAR_THINK_TICKS.get();
        PENDING_WARS.add(new PendingWar(player.m_20148_(), faction.id, targetId, attackerCenter,
                level.m_46467_() + delay));
        player.m_213846_(leaderLine("Hmm... let me consider it."));
    }

    /** Risolve le richieste di guerra scadute. */
    public static void tick(ServerLevel level) {
        // Nothing is queued, so the current tick is not even read.
        if (PENDING_WARS.isEmpty()) return;
        long now = level.m_46467_();
        // The iterator allows entries to be removed during the scan. Each due entry is decided and
        // then removed whatever the outcome, so a refused request is never retried.
        Iterator<PendingWar> it = PENDING_WARS.iterator();
        while (it.hasNext()) {
            PendingWar pw = it.next();
            if (now < pw.dueTick) continue;
            decide(level, pw);
            it.remove();
        }
    }

    private static void decide(ServerLevel level, PendingWar pw) {
        // Returns without any message when the requester is offline; tick still removes the entry.
        ServerPlayer player = level.m_7654_().m_6846_().m_11259_(pw.playerId);
        if (player == null) return; // se ne è andato: la richiesta muore in silenzio

        VillageFaction attacker = VillageFactionManager.getFaction(pw.attackerFactionId);
        // Membership is checked again at decision time, so a requester who left the attacking
        // faction during the delay is refused.
        if (attacker == null || player.m_5647_() == null
                || !pw.attackerFactionId.equals(player.m_5647_().m_5758_())) {
            player.m_213846_(leaderLine("That request no longer stands."));
            return;
        }
        VillageFaction defender = VillageFactionManager.getFaction(pw.targetFactionId);
        if (defender == null) {
            player.m_213846_(leaderLine("They are gone. There is no war to wage."));
            return;
        }

        RecruitsDiplomacyManager diplo = FactionEvents.recruitsDiplomacyManager;
        if (diplo == null) {
            player.m_213846_(leaderLine("I cannot weigh a war right now."));
            return;
        }
        // The relation is read again now, so an alliance formed during the delay blocks the war.
        RecruitsDiplomacyManager.DiplomacyStatus rel = diplo.getRelation(pw.attackerFactionId, pw.targetFactionId);
        if (rel == RecruitsDiplomacyManager.DiplomacyStatus.ALLY) {
            player.m_213846_(leaderLine("We are bound by alliance to them. I will not betray it."));
            return;
        }
        // Già ENEMY: niente nuova dichiarazione, marciamo subito.
        boolean alreadyEnemy = (rel == RecruitsDiplomacyManager.DiplomacyStatus.ENEMY);

        List<BlockPos> defCenters = VillageClaimIntegration.getCentersForFaction(level, pw.targetFactionId);
        if (defCenters == null || defCenters.isEmpty()) {
            player.m_213846_(leaderLine("They have no land to march on."));
            return;
        }
        // Scegli il centro più vicino al nostro attaccante
        BlockPos defenderCenter = null;
        // Keeps the defender center with the smallest squared distance to the stored attacker
        // center; on a tie, the first one found wins.
        double bestSq = Double.MAX_VALUE;
        for (BlockPos c : defCenters) {
            double d = c.m_123331_(pw.attackerCenter);
            if (d < bestSq) { bestSq = d; defenderCenter = c; }
        }
        if (defenderCenter == null) {
            player.m_213846_(leaderLine("They have no land to march on."));
            return;
        }
        double radius = VRConfig.COMMON.ATTACK_RADIUS.get();
        // bestSq is already a squared distance, so it is compared against the squared radius.
        if (bestSq > radius * radius) {
            player.m_213846_(leaderLine("They are too far for us to reach."));
            return;
        }
        if (AttackLockManager.isContestedByOther(level, defenderCenter, pw.attackerFactionId,
                level.m_46467_())) {
            player.m_213846_(leaderLine("Another army is already assaulting them. We will wait our turn."));
            return;
        }

        // Confronto di forza sul punto che andiamo a colpire.
        FactionAssessment att = FactionAssessmentManager.get(pw.attackerFactionId);
        FactionAssessment def = FactionAssessmentManager.get(pw.targetFactionId);
        // When either assessment is missing, all assessments are recomputed once and both are read
        // again. If one is still missing, the player is told to ask later, and the request is gone
        // because tick removes it.
        if (att == null || def == null) {
            FactionAssessmentManager.forceRecompute(level);
            att = FactionAssessmentManager.get(pw.attackerFactionId);
            def = FactionAssessmentManager.get(pw.targetFactionId);
        }
        if (att == null || def == null) {
            player.m_213846_(leaderLine("I cannot gauge their strength yet. Ask me again later."));
            return;
        }
        double attLocal = att.localStrengthNear(pw.attackerCenter, LOCAL_RADIUS);
        double defLocal = def.localStrengthNear(defenderCenter, LOCAL_RADIUS);
        // The ratio is the attacker's share of the combined local strength; for example, 30
        // against 20 gives 0.6. When both sides are zero it defaults to 0.5, so a configured
        // minimum of 0.5 or less lets two empty sides fight.
        double tot = attLocal + defLocal;
        double ratio = tot <= 0.0 ? 0.5 : attLocal / tot;
        double minRatio = VRConfig.COMMON.ATTACK_MIN_STRENGTH_RATIO.get();
        // For example, with a minimum of 0.6, 30 against 20 (0.6) passes, while 25 against 25
        // (0.5) is refused.
        if (ratio < minRatio) {
            player.m_213846_(leaderLine("They are far too strong for us. It would be a slaughter."));
            return;
        }

        // Soglia minima garrison più attaccanti.
        int minGarrison = VRConfig.COMMON.ATTACK_MIN_GARRISON.get();
        VillageNPCGroupManager.NPCGroup attGroup =
                VillageNPCGroupManager
                        .findVillageGroupNear(level, pw.attackerFactionId, pw.attackerCenter, LOCAL_RADIUS);
        // Requires the attacker's group near its center to have at least the garrison minimum plus
        // MIN_ATTACKERS members. With a garrison minimum of 10 that means 15 members, so a group
        // of 14 is refused.
        if (attGroup == null || attGroup.members.size() < minGarrison + MIN_ATTACKERS) {
            player.m_213846_(leaderLine("We have too few soldiers to spare. Not yet."));
            return;
        }

        // Promuoviamo a ENEMY (se non già), poi lanciamo l'assalto di fazione.
        if (!alreadyEnemy) {
            // This runs only after every check has passed, so a refused request never changes
            // diplomacy.
            VRDiplomacy.setSymmetric(
                    diplo, pw.attackerFactionId, pw.targetFactionId,
                    RecruitsDiplomacyManager.DiplomacyStatus.ENEMY, level);
        }

        // The assault is launched whether or not the relation was just changed; only the reply
        // text differs between the two cases.
        AssaultManager.launch(level, attacker, pw.attackerCenter, defender, defenderCenter,
                false);
        String msg = alreadyEnemy
                ? "We are at war with " + pw.targetFactionId + " already \u2014 to arms! We march!"
                : "As you command. We march on " + pw.targetFactionId + "!";
        player.m_213846_(leaderLine(msg));
    }

    // ═════════════════════════════════════════════════════════════════════════════
    //  Helpers
    // ═════════════════════════════════════════════════════════════════════════════

    /** Centri di una fazione: preferisce i claim, altrimenti la memoria. */
    private static List<BlockPos> resolveCenters(ServerLevel level, String factionId) {
        // Claims win when there are any. Otherwise the faction manager's centers are used, and a
        // null from that lookup becomes an empty list so callers can simply test isEmpty.
        List<BlockPos> claimed = VillageClaimIntegration.getCentersForFaction(level, factionId);
        if (claimed != null && !claimed.isEmpty()) return claimed;
        VillageFaction vf = VillageFactionManager.getFaction(factionId);
        List<BlockPos> mem = VillageFactionManager.getAllCentersOfFaction(vf);
        return mem != null ? mem : new ArrayList<>();
    }

    /** "<Nome> " in oro: la voce del leader in chat. */
    private static MutableComponent speaker(String leaderName) {
        // Used only by openMenu, where the leader entity is at hand and its name can be shown.
        return Component.m_237113_("<" + leaderName + "> ")
                .m_130940_(ChatFormatting.GOLD);
    }

    /** Prefisso leader + testo (per le conferme: la conversazione resta in chat). */
    private static MutableComponent leaderLine(String text) {
        // The other replies use a fixed "[Leader]" prefix, because those methods receive only the
        // player and no leader entity.
        return Component.m_237113_("[Leader] ").m_130940_(ChatFormatting.GOLD)
                .m_7220_(Component.m_237113_(text).m_130940_(ChatFormatting.YELLOW));
    }

    /** Una "voce del menù": testo colorato in grassetto che, al click, esegue il comando. */
    private static MutableComponent button(String label, ChatFormatting color, String command,
                                           String hover) {
        // Clicking runs the command as the clicking player, and hovering shows the hint text.
        return Component.m_237113_(label).m_130948_(Style.f_131099_
                .m_131140_(color)
                .m_131136_(true)
                .m_131142_(new ClickEvent(ClickEvent.Action.RUN_COMMAND, command))
                .m_131144_(new HoverEvent(HoverEvent.Action.f_130831_,
                        Component.m_237113_(hover))));
    }

    /**
     * Drops all cooldowns and all queued wars without telling the requesters; queued wars are
     * discarded, not decided.
     */
    public static void reset() {
        FOOD_NEXT_TIME.clear();
        PENDING_WARS.clear();
    }
}
