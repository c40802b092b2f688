package com.example.villagerecruits.npcgroups;

import com.example.villagerecruits.config.VRConfig;
import com.talhanation.recruits.entities.AbstractRecruitEntity;
import com.talhanation.recruits.entities.IRangedRecruit;

import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Keeps ranged recruits ({@link com.talhanation.recruits.entities.IRangedRecruit}) at a
 * standoff distance from their combat target instead of walking into melee.
 *
 * <p>Firing-position search: while line of sight is lost, a ring of candidate standpoints
 * around the enemy is probed periodically until one offers a straight shot. Between probes
 * the unit keeps heading to its last move target.
 *
 * <p>Per-recruit state lives in a {@link WeakHashMap} so repeated queries throttle
 * re-pathing and probing.
 */
public final class RangedCombat {
    /** Minimum game ticks between re-paths per unit. */
    private static final long REPATH_PERIOD = 8L;
    /**
     * Re-path earlier when the move target shifted by more than this squared distance,
     * or the navigation is done.
     */
    private static final double REPATH_MOVE_SQR = 4.0;

    /** Game ticks between firing-position probes while blocked. */
    private static final long PROBE_PERIOD = 10L;

    // Candidate firing positions, degrees relative to the enemy-to-unit direction (0 = the
    // direct slot, then widening both ways), at two standoff radii (full keep range, then
    // a shorter one).
    private static final double[] PROBE_ANGLES = {0, 25, -25, 50, -50, 80, -80, 115, -115, 180};
    /**
     * With keep 10, probes lie at 10 and 6.5 blocks, with 10 angles each, giving up to 20
     * candidates per probe.
     */
    private static final double[] PROBE_RADII  = {1.0, 0.65};

    private static final class State {
        long nextGameTime;
        double tx, ty, tz;
        /** Game time the current blocked streak started; 0 = has shot (or not blocked). */
        long blockedSince;
        /** Earliest game time for the next firing-position probe. */
        long nextProbe;
    }

    /**
     * Entries vanish once a recruit is no longer referenced elsewhere, so no explicit removal is
     * needed.
     */
    private static final WeakHashMap<AbstractRecruitEntity, State> STATES = new WeakHashMap<>();

    public static boolean enabled() {
        return VRConfig.COMMON.RANGED_KEEP_DISTANCE_ENABLED.get();
    }

    public static boolean isRanged(AbstractRecruitEntity r) {
        return r instanceof IRangedRecruit;
    }

    /** The upper edge of the firing band: the configured keep distance times 1.8. */
    public static double firingBandRange() {
        // With keep 10 the band runs from 5 to 18 blocks.
        return VRConfig.COMMON.RANGED_KEEP_DISTANCE.get() * 1.8;
    }

    /**
     * Steers {@code r}: inside the band and with a straight shot, the unit holds still.
     * Otherwise it moves towards a firing spot with line of sight, or falls back to the
     * standoff point on the enemy-to-unit line.
     *
     * @return true while this unit is being steered here; false once line of sight has been
     *         blocked longer than the configured give-up time.
     */
    public static boolean keepDistance(AbstractRecruitEntity r, LivingEntity enemy, long now) {
        double keep = VRConfig.COMMON.RANGED_KEEP_DISTANCE.get();
        double far = firingBandRange();
        double near = keep * 0.5; // below this, open the distance by walking back out
        double d = Math.sqrt(r.m_20280_(enemy));
        State st = STATES.computeIfAbsent(r, k -> new State());

        boolean los = r.m_21574_().m_148306_(enemy);
        // Any sighting ends the blocked streak.
        if (los) st.blockedSince = 0L;

        // In band with a shot: hold still; reset the repath state.
        if (d >= near && d <= far && los) {
            // Zero forces an immediate re-path on the next move. The blocked branch also reads 0
            // as "no last target".
            st.nextGameTime = 0L;
            return true;
        }

        // Standoff point on the ray from the enemy through the unit.
        double dx = r.m_20185_() - enemy.m_20185_();
        double dz = r.m_20189_() - enemy.m_20189_();
        double len = Math.sqrt(dx * dx + dz * dz);
        // If the unit stands on the enemy's position, +x is used instead of dividing by zero.
        if (len < 0.01) { dx = 1; dz = 0; len = 1; }
        double tx = enemy.m_20185_() + dx / len * keep;
        double tz = enemy.m_20189_() + dz / len * keep;
        double ty = r.m_20186_();
        // Backing out of the too-close zone is faster than closing in.
        double speed = d < near ? 1.35 : 1.15;

        if (!los) {
            if (st.blockedSince == 0L) st.blockedSince = now;
            long giveup = VRConfig.COMMON.RANGED_LOS_GIVEUP_TICKS.get();
            // Strict >: control is returned only after more than giveup ticks blocked.
            if (now - st.blockedSince > giveup) {
                // Blocked too long: hand control back and reset for the next streak.
                st.blockedSince = now;
                st.nextGameTime = 0L;
                return false;
            }
            if (now >= st.nextProbe) {
                // The next probe is scheduled before searching, so a failed search also waits
                // PROBE_PERIOD.
                st.nextProbe = now + PROBE_PERIOD;
                Vec3 spot = findFiringSpot(r, enemy, keep);
                if (spot != null) {
                    moveThrottled(r, spot.f_82479_, spot.f_82480_, spot.f_82481_, now, speed, st);
                    return true;
                }
            } else if (st.nextGameTime > 0L) {
                // Between probes, keep heading to the last move target.
                moveThrottled(r, st.tx, st.ty, st.tz, now, speed, st);
                return true;
            }
            // Fallback: the direct standoff point.
        }

        moveThrottled(r, tx, ty, tz, now, speed, st);
        return true;
    }

    /**
     * First ring candidate (two radii, the second at 65% of keep) in a loaded chunk with a
     * standable spot near the unit's current height and a straight line of sight from eye
     * height to the enemy's eyes.
     */
    private static Vec3 findFiringSpot(AbstractRecruitEntity r, LivingEntity enemy, double keep) {
        Level level = r.m_9236_();
        double dx = r.m_20185_() - enemy.m_20185_(), dz = r.m_20189_() - enemy.m_20189_();
        double base = Math.atan2(dz, dx); // direction enemy → unit
        double eyeHeight = r.m_20192_();
        int aroundY = r.m_20183_().m_123342_();
        for (double radiusFactor : PROBE_RADII) {
            double radius = keep * radiusFactor;
            for (double deg : PROBE_ANGLES) {
                double a = base + Math.toRadians(deg);
                double px = enemy.m_20185_() + Math.cos(a) * radius;
                double pz = enemy.m_20189_() + Math.sin(a) * radius;
                // Math.floor keeps negative coordinates in the right block, and >> 4 gives chunk
                // coordinates.
                int bx = (int) Math.floor(px), bz = (int) Math.floor(pz);
                if (!level.m_7232_(bx >> 4, bz >> 4)) continue; // skip unloaded chunks
                Integer standY = standY(level, bx, bz, aroundY);
                if (standY != null && hasShot(level, px, standY + eyeHeight, pz, enemy)) {
                    return new Vec3(px, standY, pz);
                }
            }
        }
        return null;
    }

    /**
     * Feet-Y of the first standable spot from {@code aroundY + 3} down to {@code aroundY - 4}
     * in a column: sturdy top face below, air at feet and head.
     */
    private static Integer standY(Level level, int x, int z, int aroundY) {
        // Searching top-down prefers the highest standable spot in the column.
        for (int dy = 3; dy >= -4; dy--) {
            int y = aroundY + dy;
            BlockPos ground = new BlockPos(x, y - 1, z);
            if (!level.m_8055_(ground).m_60783_(level, ground, Direction.UP)) continue;
            BlockPos feet = new BlockPos(x, y, z);
            if (level.m_8055_(feet).m_60795_() && level.m_8055_(feet.m_7494_()).m_60795_()) {
                return y;
            }
        }
        return null;
    }

    private static boolean hasShot(Level level, double ex, double ey, double ez, LivingEntity enemy) {
        Vec3 from = new Vec3(ex, ey, ez);
        Vec3 to = new Vec3(enemy.m_20185_(), enemy.m_20188_(), enemy.m_20189_());
        // Only block collision shapes stop the ray. Fluids are ignored and entities are not
        // tested.
        return level.m_45547_(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, enemy))
                .m_6662_() == HitResult.Type.MISS;
    }

    private static void moveThrottled(AbstractRecruitEntity r, double x, double y, double z,
                                      long now, double speed, State st) {
        double movedSqr = (x - st.tx) * (x - st.tx)
                + (y - st.ty) * (y - st.ty)
                + (z - st.tz) * (z - st.tz);
        // Re-path when the period has elapsed, when the target moved more than 2 blocks (4
        // squared), or when the navigation is done.
        if (now >= st.nextGameTime
                || movedSqr > REPATH_MOVE_SQR
                || r.m_21573_().m_26571_()) {
            r.m_21573_().m_26519_(x, y, z, speed);
            st.nextGameTime = now + REPATH_PERIOD;
            // The last target is stored only when a path is actually issued.
            st.tx = x;
            st.ty = y;
            st.tz = z;
        }
    }
}
