/*
 * Sends two chat lines. The first gives the total score against the threshold, green when the
 * score reaches it and red below. The second gives the four unweighted parts in grey.
 */
package com.example.villagerecruits.rebellion;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/** Tells a player how a village's unrest measured against the bar a revolt needs, part by part. */
public final class RebellionReport {

    private RebellionReport() {}

    public static void send(ServerPlayer player, RebellionScore.Result score, double threshold, String where) {
        // A score exactly equal to the threshold counts as enough.
        boolean enough = score.total >= threshold;
        player.m_213846_(Component.m_237113_("[Leader] ").m_130940_(ChatFormatting.GOLD)
                .m_7220_(Component.m_237113_("Unrest in " + where + ": " + pct(score.total) + " (a revolt needs "
                        + pct(threshold) + ")").m_130940_(enough ? ChatFormatting.GREEN : ChatFormatting.RED)));
        player.m_213846_(Component.m_237113_("  distant capital " + pct(score.distance)
                + ", overstretched realm " + pct(score.overreach) + ", war " + pct(score.war)
                + ", garrison strength " + pct(score.garrison)).m_130940_(ChatFormatting.GRAY));
    }

    /**
     * Rounds to a whole percent, so 0.456 prints 46%.
     */
    private static String pct(double v) {
        return Math.round(v * 100) + "%";
    }
}
