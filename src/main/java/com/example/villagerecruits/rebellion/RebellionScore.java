package com.example.villagerecruits.rebellion;

import com.example.villagerecruits.assessment.FactionAssessment;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.example.villagerecruits.npcgroups.VillageNPCGroupManager;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

/** Unrest of a held village, 0..1: a distant capital, an overstretched realm, a ruler at war, a strong garrison. */
public final class RebellionScore {

    private RebellionScore() {}

    /** Blocks from the capital at which distance counts fully. */
    private static final double FAR = 800.0;
    /** Villages beyond the capital at which the realm counts as fully overstretched. */
    private static final double MANY_VILLAGES = 5.0;
    /** Enemies at which war weighs fully. */
    private static final double MANY_ENEMIES = 3.0;
    /** Garrison size at which the village feels able to stand alone. */
    private static final double STRONG_GARRISON = 12.0;

    private static final double W_DISTANCE = 0.3, W_OVERREACH = 0.25, W_WAR = 0.25, W_GARRISON = 0.2;

    /** The score and its parts (each 0..1, before weighting). */
    public static final class Result {
        public final double total, distance, overreach, war, garrison;

        Result(double distance, double overreach, double war, double garrison) {
            this.distance = distance;
            this.overreach = overreach;
            this.war = war;
            this.garrison = garrison;
            this.total = W_DISTANCE * distance + W_OVERREACH * overreach + W_WAR * war + W_GARRISON * garrison;
        }

        /** The weightiest grievance, as a noun phrase. */
        public String reason() {
            double d = W_DISTANCE * distance, o = W_OVERREACH * overreach, w = W_WAR * war, g = W_GARRISON * garrison;
            double max = Math.max(Math.max(d, o), Math.max(w, g));
            if (max <= 0) return "no grievance at all";
            if (max == d) return "a distant capital";
            if (max == o) return "an overstretched realm";
            return max == w ? "a ruler at war" : "a garrison strong enough to stand alone";
        }
    }

    /** Scores a held centre; the assessment may be null (no war counted then). */
    public static Result compute(ServerLevel level, VillageFaction parent, BlockPos center,
                                 VillageNPCGroupManager.NPCGroup group, FactionAssessment parentAssessment) {
        double distance = 0;
        if (parent.center != null && center != null) {
            double dx = parent.center.m_123341_() - center.m_123341_(), dz = parent.center.m_123343_() - center.m_123343_();
            distance = clamp(Math.sqrt(dx * dx + dz * dz) / FAR);
        }
        int villages = VillageFactionManager.getAllCentersOfFaction(parent).size();
        double overreach = clamp((villages - 1) / MANY_VILLAGES);
        double war = parentAssessment == null ? 0
                : clamp(Math.max(parentAssessment.enemyCount() / MANY_ENEMIES, parentAssessment.threatLevel));
        double garrison = group == null ? 0 : clamp(group.members.size() / STRONG_GARRISON);
        return new Result(distance, overreach, war, garrison);
    }

    private static double clamp(double v) {
        return v < 0 ? 0 : Math.min(v, 1);
    }
}
