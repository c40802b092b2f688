/*
 * While VRProfiler is enabled, takes a sample every 20 game ticks: faction centres in loaded
 * chunks, recruits whose team name maps to a village faction, and all entities of the level. It
 * adds each count to a sum and a peak, logs the averages and peaks every 1200 ticks, then clears
 * them. Samples key off game time, so a call is only counted when the time is a multiple of 20.
 */
package com.example.villagerecruits.profiler;

import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.mojang.logging.LogUtils;
import com.talhanation.recruits.entities.AbstractRecruitEntity;

import java.util.Arrays;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.scores.Team;
import org.slf4j.Logger;

/** While profiling: samples loaded centres, village NPCs and entities each second; logs average and peak each minute. */
public final class VillageLoadTracker {

    private static final Logger LOG = LogUtils.getLogger();
    private static final long SAMPLE_TICKS = 20L;
    private static final long REPORT_TICKS = 1200L;

    private static int samples;
    /** Sums and peaks of loaded centres, village NPCs and entities. */
    private static final long[] SUM = new long[3];
    private static final long[] MAX = new long[3];

    private VillageLoadTracker() {
    }

    public static void tick(ServerLevel level) {
        if (!VRProfiler.isEnabled()) {
            // With profiling off, leftover counts from an interrupted run are cleared, so a
            // partial minute never mixes into the next run.
            if (samples > 0) reset(); // a new profiling run starts fresh
            return;
        }
        long now = level.m_46467_();
        // Only ticks 0, 20, 40 and so on are sampled; calls in between return at once.
        if (now % SAMPLE_TICKS != 0L) {
            return;
        }
        long[] s = new long[3];
        // Counts every centre whether loaded or not, giving the "of N" total in the log, while
        // s[0] counts only the loaded ones.
        int centers = 0;
        for (VillageFaction f : VillageFactionManager.getAllFactions()) {
            for (BlockPos c : VillageFactionManager.getAllCentersOfFaction(f)) {
                centers++;
                if (level.m_46749_(c)) s[0]++;
            }
        }
        for (Entity e : level.m_142646_().m_142273_()) {
            s[2]++;
            Team t = e.m_5647_();
            // Only recruits count here, and only when their team's name resolves to a village
            // faction; every entity still adds to s[2].
            if (e instanceof AbstractRecruitEntity && t != null && VillageFactionManager.getFaction(t.m_5758_()) != null) s[1]++;
        }
        samples++;
        for (int i = 0; i < 3; i++) {
            SUM[i] += s[i];
            MAX[i] = Math.max(MAX[i], s[i]);
        }
        // 1200 is a multiple of 20, so each report tick is also a sample tick; a full minute of
        // calls gives 60 samples.
        if (now % REPORT_TICKS == 0L) {
            LOG.info("[VR profiler] village load over {} samples (avg/peak): centres loaded {}/{} of {}, village NPCs {}/{}, entities {}/{}",
                    samples, avg(0), MAX[0], centers, avg(1), MAX[1], avg(2), MAX[2]);
            reset();
        }
    }

    public static void reset() {
        samples = 0;
        Arrays.fill(SUM, 0L);
        Arrays.fill(MAX, 0L);
    }

    private static String avg(int i) {
        // Math.max avoids dividing by zero; for example a sum of 150 over 60 samples prints 2.5.
        return String.format("%.1f", (double) SUM[i] / Math.max(1, samples));
    }
}
