package com.example.villagerecruits.climb;

import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.events.FarmerCropSafety;
import com.example.villagerecruits.npcgroups.VillageNPCGroupManager;
import com.example.villagerecruits.util.RecruitCombatActivity;
import com.example.villagerecruits.util.VRTeleport;
import com.mojang.logging.LogUtils;
import com.talhanation.recruits.entities.AbstractRecruitEntity;
import com.talhanation.workers.entities.AbstractWorkerEntity;

import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;

/**
 * Lets recruits climb over walls and down ledges by placing ladder blocks when they
 * stall while walking toward their destination.
 *
 * Design notes:
 * <ul>
 *   <li>Riding, carrying a passenger, dying, or in water / lava — climb state is dropped.</li>
 *   <li>We only climb when forward motion is stalled for
 *       {@link com.example.villagerecruits.config.VRConfig.Common#CLIMB_STUCK_TICKS}
 *       ticks.</li>
 *   <li>Ladders are placed directly via block-state set and tracked with an expiry in
 *       ClimbLadderData.</li>
 *   <li>When following a group leader, recruits do not climb more than
 *       CLIMB_MAX_ABOVE_LEADER blocks above it.</li>
 * </ul>
 */
public final class RecruitClimbManager {

    private RecruitClimbManager() {}

    private static final Logger LOG = LogUtils.getLogger();
    /**
     * A recruit moving 0.02 blocks in x and 0.02 in z in one tick gives 0.0008, which is below
     * 0.0009 and so counts as stalled. Comparing squared distances avoids a square root every
     * tick.
     */
    private static final double MOVE_EPS_SQR = 0.0009; // 0.03^2 — less horizontal movement per tick counts as stalled
    /**
     * The walk-around ground path is recomputed at most once every this many ticks, which is twice
     * a second at 20 ticks per second.
     */
    private static final int WALK_REPATH_PERIOD = 10;

    // Maximum horizontal distance between a path's end node and the target for which a
    // path-end climb is offered. Anything farther is a chase, not a climb.
    private static final double CLIMB_ENGAGE_HORIZ = 3.5;

    // Consecutive ticks a recruit may remain in the topping phase (canStepOff true but not
    // yet standing on the ledge) before we force-settle it onto the ledge. Uneven tops can
    // otherwise keep it hopping forever. After this many ticks we teleport it onto the top
    // so the climb terminates and the path resumes.
    private static final int TOP_SETTLE_TICKS = 6;

    // --------------------------------------------------------------------
    // Path-end climb offer. Returns true when the end of the given path sits at a
    // ladder-capable wall toward the target, or at a ledge above it that can be
    // descended. No climb state is changed here; the climb itself happens in serverTick.
    // --------------------------------------------------------------------
    public static boolean canClimbFromPathEnd(AbstractRecruitEntity recruit,
                                              net.minecraft.world.level.pathfinder.Path path,
                                              LivingEntity target) {
        VRConfig.Common cfg = VRConfig.COMMON;
        if (!cfg.CLIMB_ENABLED.get() || path == null) return false;
        if (!(recruit.m_9236_() instanceof ServerLevel level)) return false;

        // The checks below use the path's end node, not the recruit's position. Its x and z get
        // +0.5 so the offset to the target is measured from the centre of the end block.
        net.minecraft.world.level.pathfinder.Node end = path.m_77395_();
        if (end == null) return false;
        double ex = end.f_77271_ + 0.5;
        double ez = end.f_77273_ + 0.5;
        double hx = target.m_20185_() - ex;
        double hz = target.m_20189_() - ez;
        // An end node centred at (10.5, 20.5) with the target at (12.5, 22.5) gives sqrt(4 + 4) ≈
        // 2.83. That lies inside the 0.1..CLIMB_ENGAGE_HORIZ window.
        double horiz = Math.sqrt(hx * hx + hz * hz);

        // Same-column (offset < 0.1) means the path end IS under the target. Beyond
        // CLIMB_ENGAGE_HORIZ, this is a chase, not a climb. Both cases: no climb.
        if (horiz < 0.1 || horiz > CLIMB_ENGAGE_HORIZ) return false;

        double dyv = target.m_20186_() - end.f_77272_;
        // The height difference may exceed CLIMB_MAX_HEIGHT by one block, up or down. With a max
        // height of 8, targets up to 9 blocks above or below the end node still qualify.
        if (Math.abs(dyv) > cfg.CLIMB_MAX_HEIGHT.get() + 1) return false;

        Direction dir = Direction.m_122366_(hx, 0, hz);
        BlockPos endPos = new BlockPos(end.f_77271_, end.f_77272_, end.f_77273_);

        // Climbable wall toward the target?
        BlockPos climbCol = findClimbColumn(level, endPos, dir, 2);
        // Ladders must fit at both the feet and the head position in front of the wall. A
        // one-block step therefore never counts as a climbable wall here.
        if (climbCol != null
                && canPlaceLadder(level, climbCol, dir)
                && canPlaceLadder(level, climbCol.m_7494_(), dir)) {
            return true;
        }
        // Descent-to-target: the path end is on a ledge above the target and the drop
        // ahead can be descended via placed ladders.
        if (cfg.CLIMB_DESCEND_ENABLED.get()
                && dyv < -cfg.CLIMB_DESCEND_MIN_DROP.get()
                && canDescendAhead(level, endPos, dir, cfg.CLIMB_DESCEND_MIN_DROP.get())) {
            return true;
        }
        return false;
    }

    /**
     * This holds per-recruit climb state. All tick-time fields are compared against the same
     * per-entity counter that serverTick reads. They mean nothing across different recruits.
     */
    private static final class ClimbState {
        boolean climbing;
        boolean descending;
        int stuckTicks;
        double climbStartY;
        int toppingTicks;      // how long we've been in the topping phase below the ledge
        int giveUpUntil;       // tick-time before we reconsider a climb (set on give-up / finish)
        int walkUntil;         // tick-time until which we actively route around the wall
        net.minecraft.world.level.pathfinder.Path walkPath;
        int walkPathAt;        // tick-time at which walkPath is recomputed
        double lastX, lastZ;
        boolean hasLast;
    }

    /**
     * Weak keys let the entry disappear once a recruit object is no longer referenced elsewhere.
     * The bail-outs in serverTick also remove entries explicitly.
     */
    private static final WeakHashMap<AbstractRecruitEntity, ClimbState> STATES = new WeakHashMap<>();

    /**
     * Runs one step of the climb state machine, in this order: bail-outs, destination, forward
     * direction, stall detection and walk-around, climb start, then one climb or descent step.
     * While climbing, stall detection is skipped entirely.
     */
    public static void serverTick(AbstractRecruitEntity recruit) {
        VRConfig.Common cfg = VRConfig.COMMON;
        if (!cfg.CLIMB_ENABLED.get()) return;
        if (!(recruit.m_9236_() instanceof ServerLevel level)) return;
        if (recruit.m_20159_() || recruit.m_20160_()) { STATES.remove(recruit); return; }
        if (recruit.m_21224_()) { STATES.remove(recruit); return; }
        if (recruit.m_20069_() || recruit.m_20077_()) { STATES.remove(recruit); return; }
        // Workers standing on farmland never climb, so crops are not trampled or replaced.
        if (recruit instanceof AbstractWorkerEntity && FarmerCropSafety.isOnFarmland(recruit)) {
            // stopClimbing is used here instead of removing the entry, so a pending giveUpUntil
            // cooldown survives the time spent on farmland.
            if (STATES.containsKey(recruit)) stopClimbing(recruit, STATES.get(recruit));
            return;
        }

        ClimbState st = STATES.computeIfAbsent(recruit, r -> new ClimbState());

        Destination destination = resolveDestination(recruit);
        // With nothing to reach, stall and walk-around state is cleared but giveUpUntil is kept.
        // hasLast is cleared so the next movement check does not compare against a position from
        // before the pause.
        if (destination == null) {
            if (st.climbing) stopClimbing(recruit, st);
            st.stuckTicks = 0;
            st.walkUntil = 0;
            st.walkPath = null;
            st.hasLast = false;
            return;
        }
        Vec3 dest = destination.pos();
        boolean followingLeader = destination.leaderFollow();
        double dx = dest.f_82479_ - recruit.m_20185_();
        double dz = dest.f_82481_ - recruit.m_20189_();
        double horizDist = Math.sqrt(dx * dx + dz * dz);
        double dyDest = dest.f_82480_ - recruit.m_20186_();

        // When the destination is (nearly) straight above or below the recruit, there is
        // no horizontal direction to go. Climb only if a real vertical wall or drop is
        // next to the recruit, and use that as the forward direction.
        Direction dir;
        // Below 1.5 blocks of horizontal distance the direction toward the destination is
        // unreliable. An obstacle is only searched for when the destination is more than 1.25
        // blocks above or below, so a plain one-block step never triggers a climb.
        if (horizDist < 1.5) {
            Direction obstacle = (Math.abs(dyDest) > 1.25)
                    ? findVerticalObstacleDir(level, recruit.m_20183_(), dyDest > 0)
                    : null;
            if (obstacle == null) {
                // We've reached the destination with nothing vertical left between us.
                if (st.climbing) stopClimbing(recruit, st);
                st.stuckTicks = 0;
                st.walkUntil = 0;
                st.walkPath = null;
                st.hasLast = false;
                return;
            }
            dir = obstacle;
        } else {
            // Use the horizontal direction toward the destination as the "forward"
            // direction for climb detection.
            dir = Direction.m_122366_(dx, 0, dz);
        }

        if (!st.climbing) {
            BlockPos feetNow = recruit.m_20183_();

            // Stall detection from the recruit's actual horizontal movement since last tick.
            boolean moving = true;
            // The first tick after a reset always counts as moving. This keeps a stale last
            // position from adding a stuck tick.
            if (st.hasLast) {
                double mx = recruit.m_20185_() - st.lastX;
                double mz = recruit.m_20189_() - st.lastZ;
                moving = (mx * mx + mz * mz) > MOVE_EPS_SQR;
            }
            st.lastX = recruit.m_20185_();
            st.lastZ = recruit.m_20189_();
            st.hasLast = true;

            // Already walking around an obstacle from a previous stuck detection. Keep going
            // while the recruit moves; the ground path is recomputed every WALK_REPATH_PERIOD ticks.
            if (recruit.f_19797_ < st.walkUntil) {
                // The walk-around window is only extended while the recruit actually moves. A
                // recruit that stalls on its detour drops out after CLIMB_WALKAROUND_COOLDOWN
                // ticks and returns to stuck detection.
                if (st.walkPath == null || recruit.f_19797_ >= st.walkPathAt) {
                    st.walkPath = reachableGroundPath(recruit, dest, dir, feetNow);
                    st.walkPathAt = recruit.f_19797_ + WALK_REPATH_PERIOD;
                }
                if (st.walkPath != null) {
                    recruit.m_21573_().m_26536_(st.walkPath, 1.15);
                    if (moving) st.walkUntil = recruit.f_19797_ + cfg.CLIMB_WALKAROUND_COOLDOWN.get();
                    return;
                }
                // No usable ground route; fall through to stuck detection.
                st.walkUntil = 0;
                // Clearing walkUntil here means the next tick will not retry the walk-around
                // branch and compute another path immediately.
                st.walkPath = null;
            }

            // stuckTicks counts consecutive stalled ticks; any movement above the threshold resets
            // it to zero.
            if (moving) st.stuckTicks = 0;
            else        st.stuckTicks++;

            // Probe for a climbable wall or a descendable drop in the forward direction.
            BlockPos climbCol = findClimbColumn(level, feetNow, dir, 2);
            // The wall and drop probes run every tick, even when not stuck. The fence branch and
            // the debug log both need their results.
            boolean wall = climbCol != null
                    && canPlaceLadder(level, climbCol, dir)
                    && canPlaceLadder(level, climbCol.m_7494_(), dir);
            double dy = dest.f_82480_ - recruit.m_20186_();
            boolean descentAhead = cfg.CLIMB_DESCEND_ENABLED.get()
                    && dy < -cfg.CLIMB_DESCEND_MIN_DROP.get()
                    && canDescendAhead(level, feetNow, dir, cfg.CLIMB_DESCEND_MIN_DROP.get());
            boolean cooldown = recruit.f_19797_ < st.giveUpUntil;
            // The debug log prints at most once per second (every 20 ticks) per recruit.
            if (cfg.CLIMB_DEBUG.get() && recruit.f_19797_ % 20 == 0) {
                LOG.info("[VR-CLIMB] detect {} dir={} dist={} stuck={} wall={} down={} cd={}",
                        recruit.m_20148_(), dir, String.format("%.1f", horizDist), st.stuckTicks,
                        wall, descentAhead, cooldown);
            }

            // Fence / wall-block walk-around: the recruit is stuck at a fence or wall block
            // it can't climb. No vertical climb — just a horizontal ground path.
            if (cfg.CLIMB_WALK_AROUND_FENCES.get()
                    && !cooldown
                    && !wall && !descentAhead
                    && st.stuckTicks >= cfg.CLIMB_STUCK_TICKS.get()
                    && isFenceObstacle(level, feetNow, dir)
                    // Recent combat means the "stuck" is combat positioning, not an
                    // obstacle — don't abandon the engagement for a detour.
                    && !recentlyFighting(recruit, level)) {
                // A fence only triggers a walk-around when no ladder-capable wall or descent was
                // found. A fence next to a climbable wall is climbed instead.
                net.minecraft.world.level.pathfinder.Path ground = reachableGroundPath(recruit, dest, dir, feetNow);
                if (ground != null) {
                    recruit.m_21573_().m_26536_(ground, 1.15);
                    st.walkUntil = recruit.f_19797_ + cfg.CLIMB_WALKAROUND_COOLDOWN.get();
                    st.walkPath = ground;
                    st.walkPathAt = recruit.f_19797_ + WALK_REPATH_PERIOD;
                    st.stuckTicks = 0;
                    if (cfg.CLIMB_DEBUG.get()) LOG.info("[VR-CLIMB] FENCE-WALK-AROUND {}", recruit.m_20148_());
                    return;
                }
                // Fence with no ground route: give up for 5s to avoid spamming.
                st.giveUpUntil = recruit.f_19797_ + 100;
                st.stuckTicks = 0;
                return;
            }

            if (cooldown || st.stuckTicks < cfg.CLIMB_STUCK_TICKS.get()) return;
            if (!wall && !descentAhead) return;
            // A wall takes priority over a descent when both are detected.
            boolean down = !wall;

            // Determine how tall the wall or how deep the drop really is.
            int obstacleH = down ? measureDrop(level, feetNow, dir)
                    : measureWallHeightAt(level, climbCol.m_121945_(dir), dir);

            // When following a group leader, do not climb a wall whose crest is too far
            // above the leader.
            if (!down && followingLeader) {
                // This compares the wall's top against the leader. With the recruit at y=64, a
                // 5-block wall and the leader at y=65 with a cap of 3, the crest is 69 > 68, so
                // the climb is skipped.
                double crestY = recruit.m_20186_() + obstacleH;
                if (crestY > dest.f_82480_ + cfg.CLIMB_MAX_ABOVE_LEADER.get()) {
                    st.stuckTicks = 0;
                    // Retry later: the leader may move.
                    st.giveUpUntil = recruit.f_19797_ + 200;
                    if (cfg.CLIMB_DEBUG.get()) {
                        LOG.info("[VR-CLIMB] SKIP(above-leader) {} wallH={} crestY={} leaderY={}",
                                recruit.m_20148_(), obstacleH,
                                String.format("%.1f", crestY),
                                String.format("%.1f", dest.f_82480_));
                    }
                    return;
                }
            }

            // Tall obstacles (or walls higher than CLIMB_MAX_HEIGHT): try walking around
            // first via a fresh ground path. If no route exists, climb instead.
            boolean tall = obstacleH > cfg.CLIMB_TALL_WALL_THRESHOLD.get()
                    || (!down && obstacleH > cfg.CLIMB_MAX_HEIGHT.get());
            // A drop counts as tall only by the threshold. A wall also counts as tall when it
            // exceeds CLIMB_MAX_HEIGHT, because such a climb would hit the give-up limit anyway.
            if (cfg.CLIMB_PREFER_WALK_TALL.get() && tall) {
                net.minecraft.world.level.pathfinder.Path ground = reachableGroundPath(recruit, dest, dir, feetNow);
                if (ground != null) {
                    recruit.m_21573_().m_26536_(ground, 1.15);
                    st.walkUntil = recruit.f_19797_ + cfg.CLIMB_WALKAROUND_COOLDOWN.get();
                    st.walkPath = ground;
                    st.walkPathAt = recruit.f_19797_ + WALK_REPATH_PERIOD;
                    st.stuckTicks = 0;
                    if (cfg.CLIMB_DEBUG.get()) {
                        LOG.info("[VR-CLIMB] WALK-AROUND {} {}={} (ground path found)",
                                recruit.m_20148_(), down ? "dropH" : "wallH", obstacleH);
                    }
                    return;
                }
                // Fall through to climb so the recruit isn't strictly worse off.
            }

            // climbStartY is the baseline for the CLIMB_MAX_HEIGHT give-up check and for the
            // climbed/descended figures in the log.
            st.climbing = true;
            st.descending = down;
            st.climbStartY = recruit.m_20186_();
            if (cfg.CLIMB_DEBUG.get()) {
                LOG.info("[VR-CLIMB] START{} {} at y={} dir={} h={}",
                        down ? "-DOWN" : "", recruit.m_20148_(),
                        String.format("%.1f", recruit.m_20186_()), dir, obstacleH);
            }
        }

        if (st.descending) {
            descentStep(level, recruit, st, dir, dest);
            return;
        }

        // --- Climbing step ---
        BlockPos feet = recruit.m_20183_();
        recruit.m_146922_(dir.m_122435_());
        recruit.f_19859_ = recruit.m_146908_();

        // Reaching the top: the block ahead is free with a floor under it, so push
        // forward onto the ledge.
        if (canStepOff(level, feet, dir)) {
            // The topping check runs before the ladder check. A recruit whose head has cleared the
            // wall can still finish even though no wall remains in front of its feet.
            BlockPos ledge = feet.m_121945_(dir);
            // Hop on the first two topping ticks, then only nudge upward gently so the
            // recruit doesn't get stuck in a hop-and-fall loop.
            st.toppingTicks++;
            // Only the first two topping ticks get the full 0.42 upward push. Later ticks get 0.1,
            // so repeated hops don't overshoot and drop back below the ledge.
            double hopUp = st.toppingTicks <= 2 ? 0.42 : 0.1;
            recruit.m_20334_(dir.m_122429_() * 0.35, hopUp, dir.m_122431_() * 0.35);
            recruit.f_19812_ = true;
            recruit.f_19789_ = 0f;

            // Completion signal: recruit is standing on the ledge block.
            boolean onLedge = recruit.m_20096_()
                    && net.minecraft.util.Mth.m_14107_(recruit.m_20185_()) == ledge.m_123341_()
                    && net.minecraft.util.Mth.m_14107_(recruit.m_20189_()) == ledge.m_123343_();
            if (onLedge) {
                if (cfg.CLIMB_DEBUG.get()) {
                    LOG.info("[VR-CLIMB] TOP {} climbed={}", recruit.m_20148_(),
                            String.format("%.1f", recruit.m_20186_() - st.climbStartY));
                }
                st.giveUpUntil = recruit.f_19797_ + 15; // let the path settle before reconsidering
                stopClimbing(recruit, st);
                return;
            }

            // Still not on the ledge after TOP_SETTLE_TICKS topping ticks: teleport onto it.
            if (st.toppingTicks >= TOP_SETTLE_TICKS) {
                // This lands the recruit on the centre of the ledge block. The ledge's Y is the
                // free block above the floor, so the recruit stands on the floor rather than
                // inside it.
                VRTeleport.hardTeleport(level, recruit,
                        ledge.m_123341_() + 0.5,
                        ledge.m_123342_(),
                        ledge.m_123343_() + 0.5);
                // Clearing velocity stops the leftover climb push from carrying the recruit past
                // the ledge after the teleport.
                recruit.m_20334_(0, 0, 0);
                recruit.f_19789_ = 0f;
                recruit.m_21573_().m_26573_();
                if (cfg.CLIMB_DEBUG.get()) {
                    LOG.info("[VR-CLIMB] TOP-SETTLE {} onto {}", recruit.m_20148_(), ledge);
                }
                st.giveUpUntil = recruit.f_19797_ + 15;
                stopClimbing(recruit, st);
            }
            return;
        } else {
            // Leaving the topping phase resets the counter, so TOP_SETTLE_TICKS counts consecutive
            // topping ticks only.
            st.toppingTicks = 0;
        }

        if (!canPlaceLadder(level, feet, dir)) {
            // No wall to put a ladder on. Give up for a short time, then let the
            // pathfinder try again.
            st.giveUpUntil = recruit.f_19797_ + 20;
            if (cfg.CLIMB_DEBUG.get()) LOG.info("[VR-CLIMB] STOP(no-ladder) {}", recruit.m_20148_());
            stopClimbing(recruit, st);
            return;
        }

        double up = cfg.CLIMB_UP_SPEED.get();
        // The small forward push of 0.15 keeps the recruit pressed against the wall while it rises
        // at CLIMB_UP_SPEED.
        recruit.m_20334_(dir.m_122429_() * 0.15, up, dir.m_122431_() * 0.15);
        recruit.f_19812_ = true;
        recruit.f_19789_ = 0f;

        // Leave a ladder trail on the wall face at feet and head height.
        placeLadders(level, feet, dir);

        double climbed = recruit.m_20186_() - st.climbStartY;
        // The leader cap uses the leader's current Y each tick, so a leader moving down can end a
        // climb that started within the cap.
        boolean aboveLeaderCap = followingLeader
                && recruit.m_20186_() > dest.f_82480_ + cfg.CLIMB_MAX_ABOVE_LEADER.get();
        if (climbed > cfg.CLIMB_MAX_HEIGHT.get() || aboveLeaderCap) {
            // Give up for 10 seconds then retry. Keep the ladders we placed.
            recruit.m_21573_().m_26573_();
            st.giveUpUntil = recruit.f_19797_ + 200;
            if (cfg.CLIMB_DEBUG.get()) {
                LOG.info("[VR-CLIMB] GIVEUP {} climbed={}{}",
                        recruit.m_20148_(),
                        String.format("%.1f", climbed),
                        (aboveLeaderCap ? " (above-leader cap)" : ""));
            }
            stopClimbing(recruit, st);
        }
    }

    /**
     * giveUpUntil is left alone; callers set it before calling this. hasLast is cleared so stall
     * detection restarts without a stale position.
     */
    private static void stopClimbing(AbstractRecruitEntity recruit, ClimbState st) {
        st.climbing = false;
        st.descending = false;
        st.stuckTicks = 0;
        st.toppingTicks = 0;
        st.walkUntil = 0;
        st.walkPath = null;
        st.hasLast = false;
    }

    /**
     * True when walking one block in {@code dir} will land the recruit on a ledge
     * at feet level: the block ahead and the one above it are passable and the floor
     * below it is sturdy.
     */
    private static boolean canStepOff(ServerLevel level, BlockPos feet, Direction dir) {
        BlockPos ahead = feet.m_121945_(dir);
        if (!isPassable(level, ahead)) return false;
        if (!isPassable(level, ahead.m_7494_())) return false;
        BlockPos floor = ahead.m_7495_();
        return level.m_8055_(floor).m_60783_(level, floor, Direction.UP);
    }

    private static boolean isPassable(ServerLevel level, BlockPos pos) {
        BlockState s = level.m_8055_(pos);
        return s.m_60795_() || s.m_60812_(level, pos).m_83281_();
    }

    /**
     * Where the recruit is trying to go, paired with a flag marking destinations that
     * are the recruit's group leader, so callers can apply the above-leader cap.
     */
    private record Destination(Vec3 pos, boolean leaderFollow) {}

    /**
     * Destinations are tried in priority order: live target, move position, live owner when
     * following, group leader, hold position, then the current navigation target. Only the group
     * leader sets leaderFollow. Each source sits in its own try, so an exception in one falls
     * through to the next.
     */
    private static Destination resolveDestination(AbstractRecruitEntity recruit) {
        LivingEntity target = recruit.m_5448_();
        if (target != null && target.m_6084_()) return new Destination(target.m_20182_(), false);

        try { if (recruit.getShouldMovePos() && recruit.getMovePos() != null)
            return new Destination(Vec3.m_82512_(recruit.getMovePos()), false); } catch (Throwable ignored) {}

        try { if ((recruit.getShouldFollow() || recruit.isFollowing())) {
            Player owner = recruit.getOwner();
            if (owner != null && owner.m_6084_()) return new Destination(owner.m_20182_(), false);
        } } catch (Throwable ignored) {}

        // Members of an NPC group follow their group's leader recruit.
        try {
            if (recruit.m_9236_() instanceof ServerLevel lvl) {
                VillageNPCGroupManager.NPCGroup group = VillageNPCGroupManager.getGroupForRecruit(lvl, recruit.m_20148_());
                // A recruit that is its own group's leader skips this source.
                if (group != null && group.leader != null && !group.leader.equals(recruit.m_20148_())) {
                    Entity leader = lvl.m_8791_(group.leader);
                    if (leader instanceof AbstractRecruitEntity le && le.m_6084_())
                        return new Destination(le.m_20182_(), true);
                }
            }
        } catch (Throwable ignored) {}

        try { if (recruit.getShouldHoldPos() && recruit.getHoldPos() != null)
            return new Destination(recruit.getHoldPos(), false); } catch (Throwable ignored) {}

        try {
            net.minecraft.world.level.pathfinder.Path navPath = recruit.m_21573_().m_26570_();
            // With no navigation path there is nothing left to try, so null here ends the chain.
            if (navPath == null) return null;
            BlockPos navTarget = navPath.m_77406_();
            if (navTarget == null) return null;
            return new Destination(Vec3.m_82512_(navTarget), false);
        } catch (Throwable ignored) {}
        return null;
    }

    private static BlockPos findClimbColumn(ServerLevel level, BlockPos feet, Direction dir, int maxGap) {
        // This returns the block column in front of the first wall, where ladders would go. With
        // maxGap 2 and the wall two blocks ahead, it returns feet+1. With the wall directly ahead,
        // it returns feet itself. Both the feet-level and head-level blocks must show a sturdy
        // face.
        for (int i = 1; i <= maxGap; i++) {
            BlockPos wallPos = feet.m_5484_(dir, i);
            if (isSturdyFace(level, wallPos, dir.m_122424_()) && isSturdyFace(level, wallPos.m_7494_(), dir.m_122424_())) {
                return feet.m_5484_(dir, i - 1);
            }
        }
        return null;
    }

    /**
     * Returns the horizontal direction in which a vertical obstacle directly blocks the
     * recruit, or {@code null} if none. For {@code ascend=true} we look for a sturdy
     * wall face at feet and head level. For {@code ascend=false} we look for a drop
     * that can be descended.
     */
    private static Direction findVerticalObstacleDir(ServerLevel level, BlockPos feet, boolean ascend) {
        // The first matching horizontal direction wins, so with walls on several sides the
        // iteration order decides.
        for (Direction d : Direction.Plane.HORIZONTAL) {
            if (ascend) {
                if (isSturdyFace(level, feet.m_121945_(d), d.m_122424_())
                 && isSturdyFace(level, feet.m_121945_(d).m_7494_(), d.m_122424_())) return d;
            } else {
                if (!VRConfig.COMMON.CLIMB_DESCEND_ENABLED.get()) continue;
                if (canDescendAhead(level, feet, d, VRConfig.COMMON.CLIMB_DESCEND_MIN_DROP.get())) return d;
            }
        }
        return null;
    }

    private static boolean isSturdyFace(ServerLevel level, BlockPos pos, Direction face) {
        return level.m_8055_(pos).m_60783_(level, pos, face);
    }

    /** Recent combat suppresses the fence walk-around, so melee repositioning is not
     *  mistaken for being stuck at an obstacle. */
    private static boolean recentlyFighting(AbstractRecruitEntity recruit, ServerLevel level) {
        int grace = com.example.villagerecruits.config.VRConfig.COMMON
                .STUCK_WATER_COMBAT_GRACE_TICKS.get();
        // A grace of 0 or less disables the combat check, so the fence walk-around is never
        // suppressed.
        return grace > 0
                && RecruitCombatActivity.recentCombat(recruit, level.m_46467_(), grace);
    }

    /**
     * A fence or wall block directly in the recruit's forward path, within two blocks.
     * Returning true here means "don't climb me, route around me". Stops at the first
     * other block with a collision shape.
     */
    private static boolean isFenceObstacle(ServerLevel level, BlockPos feet, Direction dir) {
        for (int i = 1; i <= 2; i++) {
            BlockPos p = feet.m_5484_(dir, i);
            BlockState s = level.m_8055_(p);
            net.minecraft.world.level.block.Block b = s.m_60734_();
            if (b instanceof net.minecraft.world.level.block.FenceBlock
              || b instanceof net.minecraft.world.level.block.WallBlock) return true;
            // Scanning stops at the first non-fence block with collision. A fence behind a solid
            // block does not count.
            if (!s.m_60812_(level, p).m_83281_()) return false; // solid non-fence block
        }
        return false;
    }

    private static boolean canPlaceLadder(ServerLevel level, BlockPos pos, Direction dir) {
        // The block ahead must offer a sturdy face toward the recruit.
        BlockPos support = pos.m_121945_(dir);
        if (!isSturdyFace(level, support, dir.m_122424_())) return false;
        // With the ladder trail off, only the support face is required, since nothing will be
        // placed.
        if (!com.example.villagerecruits.config.VRConfig.COMMON.CLIMB_LADDER_TRAIL.get()) return true;
        // With the ladder trail on, the position itself must already be a ladder or be
        // replaceable by one.
        BlockState cur = level.m_8055_(pos);
        return cur.m_60713_(net.minecraft.world.level.block.Blocks.f_50155_)
                || isLadderReplaceable(level, pos, cur);
    }

    /**
     * True if a ladder may be set here: air or replaceable blocks, or bushes without a
     * collision shape. Crops and stems are never replaced.
     */
    private static boolean isLadderReplaceable(ServerLevel level, BlockPos pos, BlockState cur) {
        if (cur.m_60795_() || cur.m_247087_()) return true;
        net.minecraft.world.level.block.Block b = cur.m_60734_();
        // Crops and stems are rejected before the bush check. Otherwise collision-free crops would
        // pass that check and be replaced.
        if (b instanceof net.minecraft.world.level.block.CropBlock)  return false;
        if (b instanceof net.minecraft.world.level.block.StemBlock)  return false;
        if (b instanceof net.minecraft.world.level.block.BushBlock)  return cur.m_60812_(level, pos).m_83281_();
        return false;
    }

    /**
     * True when the two blocks ahead are passable, the drop below them is passable for at
     * least {@code minDrop} blocks, and the block under the recruit offers a sturdy face
     * in {@code dir} for ladders to hang on.
     */
    private static boolean canDescendAhead(ServerLevel level, BlockPos feet, Direction dir, int minDrop) {
        BlockPos ahead = feet.m_121945_(dir);
        // With minDrop 3, the blocks ahead at feet and head level must be passable, plus the three
        // below the forward one. The block under the recruit must show a sturdy face toward dir
        // for the ladders.
        if (!isPassable(level, ahead) || !isPassable(level, ahead.m_7494_())) return false;
        for (int k = 1; k <= minDrop; k++) {
            if (!isPassable(level, ahead.m_6625_(k))) return false;
        }
        return isSturdyFace(level, feet.m_7495_(), dir);
    }

    /** Count of passable blocks straight down from the block ahead. Caps at 128
     *  so a pathological case (void) doesn't hang the tick. */
    private static int measureDrop(ServerLevel level, BlockPos feet, Direction dir) {
        BlockPos ahead = feet.m_121945_(dir);
        // Counting starts at the forward block itself at feet level. An air block ahead over a
        // 3-deep hole gives 4.
        int d = 0;
        while (d < 128 && isPassable(level, ahead.m_6625_(d))) d++;
        return d;
    }

    /** Height of the sturdy wall face starting at {@code wallBase}, capped at 128. */
    private static int measureWallHeightAt(ServerLevel level, BlockPos wallBase, Direction dir) {
        // Counting starts at wallBase, so a 3-block wall with open space above gives 3. Stopping
        // at 128 bounds the loop.
        int h = 0;
        while (h < 128 && isSturdyFace(level, wallBase.m_6630_(h), dir.m_122424_())) h++;
        return h;
    }

    /**
     * A ground path that actually reaches the destination, or else one that reaches a
     * foothold just beyond the wall ahead. Null if neither exists.
     */
    private static Path reachableGroundPath(AbstractRecruitEntity recruit, Vec3 dest, Direction dir, BlockPos feet) {
        PathNavigation nav = recruit.m_21573_();
        BlockPos target = BlockPos.m_274561_(dest.f_82479_, dest.f_82480_, dest.f_82481_);
        Path p = nav.m_7864_(target, 1);
        // A path to the destination itself is preferred. The foothold fallback is only tried when
        // that path cannot reach it.
        if (p != null && p.m_77403_()) return p;
        if (recruit.m_9236_() instanceof ServerLevel level) {
            BlockPos air = findClimbColumn(level, feet, dir, 2);
            if (air != null) {
                // Try footholds behind walls of increasing thickness; only the first found is used.
                for (int thick = 1; thick <= 3; thick++) {
                    // thick+1 steps from the ladder column land just past a wall of that
                    // thickness. Thickness 1 searches two blocks ahead of the column.
                    BlockPos beyond = groundFoothold(level, air.m_5484_(dir, thick + 1), 4);
                    if (beyond != null) {
                        Path q = nav.m_7864_(beyond, 1);
                        return q != null && q.m_77403_() ? q : null;
                    }
                }
            }
        }
        return null;
    }

    /** Highest standable position within {@code vSearch} blocks above or below {@code near}. */
    private static BlockPos groundFoothold(ServerLevel level, BlockPos near, int vSearch) {
        // Scanning runs from the top down, so the highest standable spot wins. A vSearch of 4
        // covers 9 heights.
        for (int dy = vSearch; dy >= -vSearch; dy--) {
            BlockPos p = near.m_6630_(dy);
            BlockPos below = p.m_7495_();
            if (level.m_8055_(below).m_60783_(level, below, Direction.UP) && isPassable(level, p)
                    && isPassable(level, p.m_7494_())) {
                return p;
            }
        }
        return null;
    }

    private static void descentStep(ServerLevel level, AbstractRecruitEntity recruit,
                                    ClimbState st, Direction dir, Vec3 dest) {
        VRConfig.Common cfg = VRConfig.COMMON;
        BlockPos feet = recruit.m_20183_();
        recruit.m_146922_(dir.m_122435_());
        recruit.f_19859_ = recruit.m_146908_();

        // Bottom reached: block directly below feet is sturdy and the recruit is no
        // longer well above the destination. Stop and hand control back to the
        // regular path-following.
        double dyNow = dest.f_82480_ - recruit.m_20186_();
        boolean floor = level.m_8055_(feet.m_7495_()).m_60783_(level, feet.m_7495_(), Direction.UP);
        // The bottom is reached only on a sturdy floor within 1.5 blocks of the destination
        // height. With the destination at y=60, a recruit at 61.2 stops, while one on a floor at
        // 63 keeps going down.
        if (floor && dyNow > -1.5) {
            st.giveUpUntil = recruit.f_19797_ + 15;
            if (cfg.CLIMB_DEBUG.get()) {
                LOG.info("[VR-CLIMB] BOTTOM {} descended={}", recruit.m_20148_(),
                        String.format("%.1f", st.climbStartY - recruit.m_20186_()));
            }
            stopClimbing(recruit, st);
            return;
        }

        // Downward velocity with a gentle outward push over the ledge.
        double down = cfg.CLIMB_DOWN_SPEED.get();
        // The outward push of 0.05 is a third of the climbing push. It keeps the recruit over the
        // drop without carrying it away from the face.
        recruit.m_20334_(dir.m_122429_() * 0.05, -down, dir.m_122431_() * 0.05);
        recruit.f_19812_ = true;
        recruit.f_19789_ = 0f;

        placeLaddersDescent(level, feet, dir);

        double descended = st.climbStartY - recruit.m_20186_();
        if (descended > cfg.CLIMB_MAX_HEIGHT.get()) {
            recruit.m_21573_().m_26573_();
            st.giveUpUntil = recruit.f_19797_ + 200;
            if (cfg.CLIMB_DEBUG.get()) {
                LOG.info("[VR-CLIMB] GIVEUP-DOWN {} descended={}", recruit.m_20148_(),
                        String.format("%.1f", descended));
            }
            stopClimbing(recruit, st);
        }
    }

    private static void placeLaddersDescent(ServerLevel level, BlockPos feet, Direction dir) {
        if (!com.example.villagerecruits.config.VRConfig.COMMON.CLIMB_LADDER_TRAIL.get()) return;
        // The ladder hangs on the face of the ledge we're descending, so it faces our
        // travel direction.
        Direction facing = dir;
        // The lifetime config is in seconds; multiplying by 20L gives ticks in long arithmetic. A
        // lifetime of 60 expires 1200 ticks from now.
        long expiry = level.m_46467_()
                + com.example.villagerecruits.config.VRConfig.COMMON.CLIMB_LADDER_LIFETIME.get() * 20L;
        com.example.villagerecruits.data.ClimbLadderData data =
                com.example.villagerecruits.data.ClimbLadderData.get(level);

        // Place at the block ahead and the one below it, down the face of the ledge; once
        // stepped off, the column the recruit hangs in is the one on the face.
        BlockPos ahead = isSturdyFace(level, feet.m_121945_(dir.m_122424_()), dir) ? feet : feet.m_121945_(dir);
        // A sturdy face behind the feet means the recruit has already stepped off and hangs beside
        // the ledge face. In that case ladders go at the feet column; otherwise they go one block
        // ahead.
        tryPlaceLadderDescent(level, ahead, facing, data, expiry);
        tryPlaceLadderDescent(level, ahead.m_7495_(), facing, data, expiry);
    }

    private static void tryPlaceLadderDescent(ServerLevel level, BlockPos pos, Direction facing,
                                              com.example.villagerecruits.data.ClimbLadderData data,
                                              long expiry) {
        BlockState cur = level.m_8055_(pos);
        // An existing ladder is not replaced; only its expiry is refreshed in the tracker.
        if (cur.m_60713_(net.minecraft.world.level.block.Blocks.f_50155_)) {
            data.track(pos, expiry);
            return;
        }
        if (!isLadderReplaceable(level, pos, cur)) return;
        // The support block sits behind pos, opposite to `facing`.
        BlockPos support = pos.m_121945_(facing.m_122424_());
        if (!isSturdyFace(level, support, facing)) return;
        BlockState ladder = net.minecraft.world.level.block.Blocks.f_50155_.m_49966_()
                .m_61124_(net.minecraft.world.level.block.LadderBlock.f_54337_, facing);
        level.m_7731_(pos, ladder, 3);
        data.track(pos, expiry);
    }

    private static void placeLadders(ServerLevel level, BlockPos feet, Direction dir) {
        if (!com.example.villagerecruits.config.VRConfig.COMMON.CLIMB_LADDER_TRAIL.get()) return;
        Direction facing = dir.m_122424_(); // ladder orients facing the recruit
        long expiry = level.m_46467_() + com.example.villagerecruits.config.VRConfig.COMMON.CLIMB_LADDER_LIFETIME.get() * 20L;
        com.example.villagerecruits.data.ClimbLadderData data = com.example.villagerecruits.data.ClimbLadderData.get(level);
        // Placing at feet and head height keeps the trail continuous even when the recruit rises
        // more than one block between ticks.
        tryPlaceLadder(level, feet, dir, facing, data, expiry);
        tryPlaceLadder(level, feet.m_7494_(), dir, facing, data, expiry);
    }

    private static void tryPlaceLadder(ServerLevel level, BlockPos pos, Direction dir, Direction facing,
                                       com.example.villagerecruits.data.ClimbLadderData data, long expiry) {
        BlockState cur = level.m_8055_(pos);
        if (cur.m_60713_(net.minecraft.world.level.block.Blocks.f_50155_)) {
            // An existing ladder only gets its expiry pushed forward, so a trail used repeatedly
            // stays in place.
            data.track(pos, expiry);
            return;
        }
        if (!isLadderReplaceable(level, pos, cur)) return;
        BlockPos support = pos.m_121945_(dir);
        if (!isSturdyFace(level, support, dir.m_122424_())) return;
        BlockState ladder = net.minecraft.world.level.block.Blocks.f_50155_.m_49966_()
                .m_61124_(net.minecraft.world.level.block.LadderBlock.f_54337_, facing);
        level.m_7731_(pos, ladder, 3);
        data.track(pos, expiry);
    }

    // --- External hooks ---

    /** Destination for a recruit (engage target, movePos, owner, group leader, hold
     *  position or nav target — same resolution as serverTick). Null if nothing to reach. */
    public static Vec3 currentDestination(AbstractRecruitEntity recruit) {
        Destination d = resolveDestination(recruit);
        return d == null ? null : d.pos();
    }

    /** Whether the recruit is currently mid-climb. */
    public static boolean isClimbing(AbstractRecruitEntity recruit) {
        ClimbState st = STATES.get(recruit);
        return st != null && st.climbing;
    }

    /** Force the recruit into climbing mode at its current Y. The climb height is
     *  measured from here and giveUpUntil is reset. */
    public static void forceClimb(AbstractRecruitEntity recruit) {
        // Setting climbing makes the next serverTick skip stall detection and go straight to the
        // climb step, or to descent if descending is already set. That flag is left unchanged
        // here.
        ClimbState st = STATES.computeIfAbsent(recruit, r -> new ClimbState());
        st.climbing = true;
        st.climbStartY = recruit.m_20186_();
        st.giveUpUntil = 0;
    }
}
