package com.example.villagerecruits.faction;

import com.example.villagerecruits.config.VRConfig;
import com.mojang.logging.LogUtils;
import com.talhanation.recruits.entities.AbstractRecruitEntity;

import java.util.Map;
import java.util.TreeMap;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.scores.PlayerTeam;
import org.slf4j.Logger;

/**
 * Push-impulse diagnostics, while faction or squad debugging is on: per AI faction, logs how many idle
 * recruits (no path, no target) were shoved out of place since the last pass, with the team's
 * collision rule, to check that TeamCollisionManager keeps garrisons from pushing each other.
 */
public final class PushDiagnostics {

    private static final Logger LOG = LogUtils.getLogger();
    /** Squared horizontal drift between passes beyond which an idle recruit counts as pushed. */
    private static final double PUSHED_SQ = 1.0;
    private static final Map<Entity, Vec3> LAST = new WeakHashMap<>();

    private PushDiagnostics() {
    }

    public static void tick(ServerLevel level) {
        if (!VillageFactionManager.DEBUG && !VRConfig.COMMON.SQUAD_DEBUG.get()) {
            LAST.clear();
            return;
        }
        Map<String, int[]> byTeam = new TreeMap<>(); // team -> {idle, pushed}
        for (Entity e : level.m_142646_().m_142273_()) {
            if (!(e instanceof AbstractRecruitEntity r) || !r.m_6084_() || r.m_5647_() == null) continue;
            String team = r.m_5647_().m_5758_();
            if (!VillageFactionManager.isAiVillageFaction(team)) continue;
            Vec3 now = r.m_20182_();
            Vec3 before = LAST.put(r, now);
            if (before == null || !r.m_21573_().m_26571_() || r.m_5448_() != null) continue; // moving on its own
            int[] n = byTeam.computeIfAbsent(team, k -> new int[2]);
            n[0]++;
            double dx = now.f_82479_ - before.f_82479_, dz = now.f_82481_ - before.f_82481_;
            if (dx * dx + dz * dz > PUSHED_SQ) n[1]++;
        }
        byTeam.forEach((team, n) -> {
            if (n[1] == 0) return;
            PlayerTeam t = level.m_6188_().m_83489_(team);
            LOG.info("[VR push] {}: {} of {} idle recruits pushed; collision rule {}",
                    team, n[1], n[0], t == null ? "none" : t.m_7156_());
        });
    }
}
