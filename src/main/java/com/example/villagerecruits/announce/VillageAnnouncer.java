/*
 * Builds coloured chat lines about faction events and sends them to every player on the server,
 * or, for trades, only to players whose team name matches one of the two factions. Each public
 * announcer fills the shared line template: a coloured prefix, an optional first faction, middle
 * text, a second faction and a tail. Faction ids are turned into team display names by
 * factionDisplayName and shown in white. Positions appear as [x, z], and resource ids are
 * lower-cased with underscores turned into spaces.
 */
package com.example.villagerecruits.announce;

import com.talhanation.recruits.world.RecruitsDiplomacyManager;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.scores.PlayerTeam;
import net.minecraft.world.scores.Team;

/** Chat announcements of wars, treaties, trades, assaults, conquests and rebellions. */
public final class VillageAnnouncer {

    /**
     * Static helpers only; the class is never instantiated.
     */
    private VillageAnnouncer() {}

    /** The faction's team display name, or its id when it has no team. */
    public static Component factionDisplayName(ServerLevel level, String factionId) {
        // A null id skips the team lookup entirely; otherwise the team whose name equals the
        // faction id is looked up.
        PlayerTeam team = factionId == null ? null : level.m_6188_().m_83489_(factionId);
        // Without a team the raw id is shown, so "north" with no team prints "north"; a null id
        // prints "?".
        return team != null ? team.m_83364_() : Component.m_237113_(factionId == null ? "?" : factionId);
    }

    public static void announceDiplomacy(ServerLevel level, String factionA, String factionB,
                                         RecruitsDiplomacyManager.DiplomacyStatus status) {
        // A null status announces nothing.
        if (status == null) return;
        switch (status) {
            case ENEMY -> broadcast(level, line("[Diplomacy] ", ChatFormatting.GOLD, ChatFormatting.RED,
                    level, factionA, " has declared war on ", factionB, "!"));
            case ALLY -> broadcast(level, line("[Diplomacy] ", ChatFormatting.GOLD, ChatFormatting.GREEN,
                    level, factionA, " and ", factionB, " have formed an alliance."));
            // Every status other than ENEMY and ALLY is reported as peace.
            default -> broadcast(level, line("[Diplomacy] ", ChatFormatting.GOLD, ChatFormatting.YELLOW,
                    level, factionA, " and ", factionB, " are now at peace."));
        }
    }

    /** Told only to the members of the two trading factions. */
    public static void announceTrade(ServerLevel level, String factionA, String factionB,
                                     String resourceAtoB, int amountAtoB, String resourceBtoA, int amountBtoA) {
        // A null resource reads "goods": A, B, "IRON_INGOT", 5, null, 3 gives "[Trade] A sent 5
        // iron ingot to B for 3 goods."
        MutableComponent msg = line("[Trade] ", ChatFormatting.GOLD, ChatFormatting.AQUA, level, factionA,
                " sent " + amountAtoB + " " + resourceName(resourceAtoB) + " to ", factionB,
                " for " + amountBtoA + " " + resourceName(resourceBtoA) + ".");
        // Walks the players of the whole server, not only those in this level.
        for (ServerPlayer sp : level.m_7654_().m_6846_().m_11314_()) {
            Team t = sp.m_5647_();
            // Players without a team are skipped; the same message object is sent to each matching
            // player.
            if (t != null && (t.m_5758_().equals(factionA) || t.m_5758_().equals(factionB))) sp.m_213846_(msg);
        }
    }

    public static void announceConquest(ServerLevel level, String oldOwner, String newOwner, BlockPos conqueredCenter) {
        broadcast(level, line("[War] ", ChatFormatting.DARK_RED, ChatFormatting.RED, level, newOwner,
                " has conquered a village of ", oldOwner, " at " + at(conqueredCenter) + "!"));
    }

    public static void announceAttack(ServerLevel level, String attackerId, String defenderId, BlockPos targetCenter) {
        broadcast(level, line("[War] ", ChatFormatting.DARK_RED, ChatFormatting.RED, level, attackerId,
                " is marching on the village of ", defenderId, " at " + at(targetCenter) + "!"));
    }

    public static void announceRebellion(ServerLevel level, String parentFactionId, BlockPos center,
                                         double score, String reason) {
        // Passing null as the first faction makes the line start straight after the prefix with "A
        // village of".
        MutableComponent msg = line("[Rebellion] ", ChatFormatting.DARK_RED, ChatFormatting.RED, level,
                null, "A village of ", parentFactionId, " at " + at(center) + " has risen in revolt!");
        boolean why = reason != null && !reason.isEmpty();
        // The score is scaled to a percentage: 0.734 with reason "taxes" appends " (unrest 73%:
        // taxes)" in gray; an empty or null reason leaves out the colon part.
        broadcast(level, msg.m_7220_(Component.m_237113_(" (unrest " + Math.round(score * 100) + "%"
                + (why ? ": " + reason : "") + ")").m_130940_(ChatFormatting.GRAY)));
    }

    /** prefix + [a] + mid + b + tail, the faction names in white. */
    private static MutableComponent line(String prefix, ChatFormatting prefixColor, ChatFormatting color,
                                         ServerLevel level, String a, String mid, String b, String tail) {
        MutableComponent msg = Component.m_237113_(prefix).m_130940_(prefixColor);
        // The first faction is optional, but the second is always resolved and shows "?" when
        // null.
        if (a != null) msg.m_7220_(factionDisplayName(level, a).m_6881_().m_130940_(ChatFormatting.WHITE));
        return msg.m_7220_(Component.m_237113_(mid).m_130940_(color))
                .m_7220_(factionDisplayName(level, b).m_6881_().m_130940_(ChatFormatting.WHITE))
                .m_7220_(Component.m_237113_(tail).m_130940_(color));
    }

    public static void broadcast(ServerLevel level, Component msg) {
        // Reaches every player on the server, whatever level they are in.
        for (ServerPlayer sp : level.m_7654_().m_6846_().m_11314_()) sp.m_213846_(msg);
    }

    private static String at(BlockPos pos) {
        // Only x and z are printed: (100, 64, -20) gives "[100, -20]"; a null position gives "?".
        return pos == null ? "?" : "[" + pos.m_123341_() + ", " + pos.m_123343_() + "]";
    }

    /** "IRON_INGOT" / "iron_ingot" -> "iron ingot". */
    private static String resourceName(String resource) {
        // Locale.ROOT keeps the lower-casing independent of the server's default locale.
        return resource == null ? "goods" : resource.toLowerCase(java.util.Locale.ROOT).replace('_', ' ');
    }
}
