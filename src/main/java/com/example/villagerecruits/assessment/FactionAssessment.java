package com.example.villagerecruits.assessment;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;

/** Snapshot of one faction's land, relations and military strength, built by FactionAssessmentManager. */
public class FactionAssessment {

    public final String factionID;
    public final List<BlockPos> centers = new ArrayList<>();
    public final Set<String> enemies = new HashSet<>();
    public final Set<String> allies = new HashSet<>();
    /** Factions with a centre near one of ours. */
    public final Set<String> nearbyFactions = new HashSet<>();
    public int villageCount;
    /** 0..1 share of enemy strength around our centres. */
    public double threatLevel;

    /** Soldiers per centre (parallel to centers) and their sum. */
    double[] centerStrength = new double[0];
    double strength;

    FactionAssessment(String factionID) {
        this.factionID = factionID;
    }

    public int enemyCount() {
        return enemies.size();
    }

    /** Soldiers garrisoned at our centres within radius of pos (horizontal distance). */
    public double localStrengthNear(BlockPos pos, double radius) {
        if (pos == null) return 0;
        double sum = 0, r2 = radius * radius;
        for (int i = 0; i < centers.size(); i++) {
            BlockPos c = centers.get(i);
            double dx = c.m_123341_() - pos.m_123341_(), dz = c.m_123343_() - pos.m_123343_();
            if (dx * dx + dz * dz <= r2) sum += centerStrength[i];
        }
        return sum;
    }
}
