/*
 * Plans roads and bridges for straight city streets, for a standalone four-armed cross, and for
 * short connectors from a street to a plot. The finished RoadPlan goes to RoadScheduler at HIGH
 * priority; no blocks are placed here. layStreet walks a segment one column at a time and picks
 * each step's height from terrain, water, existing bridge decks and nearby crossing roads. Two
 * later passes over the recorded land steps add fenced shoulders beside deep fills and side stair
 * runs. layConnector runs from the plot's road point toward its anchor, lined up with the chosen
 * building's connection or stair columns. Both register walk columns in the CityPlan and call
 * CityPlanManager.markDirtyExternal when that set changed.
 */
package com.example.villagerecruits.structures.cityplan;

import com.example.villagerecruits.structures.RoadGround;
import com.example.villagerecruits.structures.RoadPlan;
import com.example.villagerecruits.structures.RoadScheduler;
import com.example.villagerecruits.structures.TowerFootprint;
import com.example.villagerecruits.structures.workers.WorkerStructureProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.StairBlock;

/**
 * Static-only planner with a private constructor. The constants below are counts of blocks or
 * columns.
 */
public final class CityRoadPlanner {
    /**
     * Package-visible. A land road spans steps w = -1..1, so it is 3 columns wide. Bridges use a
     * half-width of 2, and the outer two columns carry the railing.
     */
    static final int ROAD_HALF_WIDTH = 1;
    /**
     * On land, columns w = 2..6 on each side of the road go into treeClearBlocks at road height.
     */
    private static final int TREE_MARGIN = 5;
    /**
     * Columns w = 2..3 also go into sideClearBlocks. sideHasDeepFill uses the same value as its
     * lateral range, -2..2.
     */
    private static final int SIDE_CLEAR_MARGIN = 2;
    /**
     * Ground must differ from the previous step by more than 3 before the road moves, and then it
     * moves only one block per step.
     */
    private static final int MAX_LEVEL_OFFSET = 3;
    /**
     * crossingRoadY scans columns 0..4 ahead of the current step.
     */
    private static final int CROSS_LOOKAHEAD = 4;
    /**
     * For each of those columns it tests heights within ±4 of the base height.
     */
    private static final int CROSS_WINDOW = 4;
    /**
     * A tip that ends in water may be pushed up to 48 columns on, to the first dry column.
     */
    private static final int TIP_EXTEND_MAX = 48;
    /**
     * A dry tip may be pushed up to 8 columns on, to reach an existing road column.
     */
    private static final int TIP_CONNECT_LOOKAHEAD = 8;

    /**
     * Each arm of the standalone cross reaches 62 columns from the center.
     */
    private static final int STANDALONE_CROSS_LEN = 62;

    /**
     * A fence-down pillar goes on every 8th consecutive bridge step.
     */
    private static final int BRIDGE_FENCE_SPACING = 8;
    /**
     * A new deck that does not join an existing deck sits at least 3 blocks above it.
     */
    private static final int BRIDGE_STACK_CLEARANCE = 3;
    /**
     * An existing deck within 3 blocks of the wanted height is joined rather than crossed over.
     */
    private static final int BRIDGE_JOIN_MAX = 3;
    private static final int BRIDGE_JOIN_LOOKAHEAD = 24;
    /**
     * A side column whose ground lies more than 7 below the road counts as deep fill.
     */
    private static final int DEEP_FILL_FENCE_DEPTH = 7;
    /**
     * Deep fill is checked at 1 and 2 columns out from the road center.
     */
    private static final int DEEP_FILL_NEAR = 2;
    /**
     * clearFenceColumn clears up to 3 blocks above the higher of road and deck, with the whole
     * cleared span capped at 8.
     */
    private static final int CONNECTOR_FENCE_CLEAR_HEIGHT = 3;
    private static final int CONNECTOR_FENCE_CLEAR_SPAN_MAX = 8;
    /**
     * Side stairs are tried every 10 steps. Stairs need a drop of at least 2, and a run lays at
     * most 25 stairs plus one closing stair.
     */
    private static final int STAIR_SPACING = 10;
    private static final int STAIR_MIN_DROP = 2;
    private static final int STAIR_MAX_RUN = 24;

    private CityRoadPlanner() {}

    /**
     * Same as the five-argument form, but without step counting.
     */
    public static int layStreet(ServerLevel level, CityPlan plan, RoadSegment seg, int startY) {
        return layStreet(level, plan, seg, startY, null);
    }

    /**
     * Filled by layStreet. Every step whose center column passes the m_7232_ test counts as laid,
     * even if some of its side columns are skipped. Every step whose center column fails counts as
     * skipped.
     */
    public static final class LayResult {
        public int laidSteps;
        public int skippedSteps;
        public boolean complete() { return skippedSteps == 0; }
        public boolean laidAny() { return laidSteps > 0; }
    }

    /**
     * Returns the height at the original tip seg.b so a caller can start the next segment there.
     * If that step was skipped it returns the last step's height instead, which is
     * Integer.MIN_VALUE if the final step was skipped too.
     */
    public static int layStreet(ServerLevel level, CityPlan plan, RoadSegment seg, int startY, LayResult out) {
        RoadPlan rp = new RoadPlan(level);
        int x0 = seg.a.m_123341_();
        int z0 = seg.a.m_123343_();
        int x1 = seg.b.m_123341_();
        int z1 = seg.b.m_123343_();
        // The unit step in each axis. A diagonal segment moves both at once, and len is the larger
        // axis distance. Example: a=(0,0), b=(10,0) gives sx=1, sz=0 and 11 steps.
        int sx = Integer.signum(x1 - x0);
        int sz = Integer.signum(z1 - z0);

        // The walk may run past seg.b. planLen keeps the unextended distance so the returned
        // height belongs to seg.b itself.
        BlockPos endTip = extendedEndpoint(level, seg.b, sx, sz);
        x1 = endTip.m_123341_();
        z1 = endTip.m_123343_();
        int len = Math.max(Math.abs(x1 - x0), Math.abs(z1 - z0));
        int planLen = Math.max(Math.abs(seg.b.m_123341_() - x0), Math.abs(seg.b.m_123343_() - z0));
        int planTipY = Integer.MIN_VALUE;
        // Perpendicular (-sz, sx). For sx=1, sz=0 this is (0,1), so positive w lies on the +z
        // side, and deepL tracks that side.
        int px = -sz;
        int pz = sx;
        // When startY is Integer.MIN_VALUE, the first available column takes its ground height.
        int prevY = startY;
        int x = x0, z = z0;
        boolean bridging = false;
        int bridgeY = Integer.MIN_VALUE;
        int bridgeStep = 0;
        boolean bridgeJoined = false;
        int lastY = Integer.MIN_VALUE;
        boolean lastBridge = false;
        boolean walkDirty = false;
        // Filled only for land steps. The shoulder and stair passes below read them; bridge steps
        // stay false.
        boolean[] landAt = new boolean[len + 1];
        int[] yAt = new int[len + 1];
        boolean[] deepL = new boolean[len + 1];
        boolean[] deepR = new boolean[len + 1];

        for (int i = 0; i <= len; i++, x += sx, z += sz) {
            // A step that fails the m_7232_ test on its 16-block chunk coordinates resets every
            // continuity variable. The next available column then re-reads the ground and starts
            // any bridge afresh.
            if (!level.m_7232_(x >> 4, z >> 4)) {
                if (out != null) out.skippedSteps++;
                prevY = Integer.MIN_VALUE;
                bridging = false;
                bridgeStep = 0;
                bridgeJoined = false;
                lastY = Integer.MIN_VALUE;
                lastBridge = false;
                continue;
            }
            if (out != null) out.laidSteps++;
            int waterTop = RoadGround.waterSurfaceY(level, x, z);
            boolean water = waterTop != Integer.MIN_VALUE;
            int existingDeckY = RoadGround.existingBridgeDeckY(level, x, z);
            boolean overExistingBridge = existingDeckY != Integer.MIN_VALUE;
            int y;
            boolean bridge;
            // Land: neither water nor an existing bridge deck here.
            if (!water && !overExistingBridge) {
                bridging = false;
                bridge = false;
                bridgeJoined = false;
                int ground = RoadGround.surfaceYNoTrees(level, x, z);
                if (prevY == Integer.MIN_VALUE) {
                    y = ground;
                } else if (i == 0) {
                    y = prevY;
                } else if (!RoadGround.surfaceIsNatural(level, x, z)) {
                    y = prevY;
                } else {
                    // Example: prevY 64 and ground 69 give diff 5 > 3, so y = 65. Ground 66 gives
                    // diff 2, so y stays 64. A fresh height is never read here, only a one-block
                    // ramp.
                    int diff = ground - prevY;
                    if (diff > MAX_LEVEL_OFFSET) y = prevY + 1;
                    else if (diff < -MAX_LEVEL_OFFSET) y = prevY - 1;
                    else y = prevY;
                }
                // The crossing check is skipped on the first step when the height came from
                // startY.
                int crossY = (i == 0 && prevY != Integer.MIN_VALUE)
                        ? Integer.MIN_VALUE
                        : crossingRoadY(level, x, z, sx, sz, prevY);
                // The road moves one block per step toward a found crossing height. Example: prevY
                // 64 and crossY 66 give 65 on this step and 66 on the next, if the crossing is
                // still seen.
                if (crossY != Integer.MIN_VALUE) {
                    if (prevY == Integer.MIN_VALUE) y = crossY;
                    else if (prevY < crossY) y = prevY + 1;
                    else if (prevY > crossY) y = prevY - 1;
                    else y = crossY;
                }
            } else {
                // The first water or deck step of a run fixes bridgeY. It stays fixed until land
                // resets bridging.
                if (!bridging) {
                    int floor = water ? waterTop : Integer.MIN_VALUE;
                    int want = prevY != Integer.MIN_VALUE ? Math.max(prevY, floor) : floor;
                    int join = bridgeJoinTargetY(level, x, z, sx, sz, want);
                    // With no water, floor is Integer.MIN_VALUE, so any found join height passes.
                    if (join != Integer.MIN_VALUE && join >= floor) {
                        bridgeY = join;
                        bridgeJoined = true;
                    } else {
                        // Stacking: an existing deck at 70 raises the floor to 73.
                        if (overExistingBridge) floor = Math.max(floor, existingDeckY + BRIDGE_STACK_CLEARANCE);
                        bridgeY = prevY != Integer.MIN_VALUE ? Math.max(prevY, floor) : floor;
                    }
                    bridging = true;
                } else if (overExistingBridge) {
                    int gap = existingDeckY - bridgeY;
                    // A deck that was not joined, or one more than 3 away, only lifts bridgeY
                    // above it. A joined deck closes the gap one block per step with stairs.
                    if (!bridgeJoined || Math.abs(gap) > BRIDGE_JOIN_MAX) {
                        bridgeY = Math.max(bridgeY, existingDeckY + BRIDGE_STACK_CLEARANCE);
                    } else if (gap != 0) {
                        int stepDir = Integer.signum(gap);
                        // Climbing, the stair sits at bridgeY; descending, it sits one below.
                        // Example: bridgeY 64 and deck 66 put a stair at 64 and make bridgeY 65.
                        // Bridge 66 and deck 64 put a stair at 65 and make bridgeY 65.
                        int stairY = bridgeY + (stepDir > 0 ? 0 : stepDir);
                        addBridgeJoinStairs(rp, level, x, z, px, pz, stairY, sx, sz, stepDir);
                        bridgeY += stepDir;
                    }
                }
                y = bridgeY;
                bridge = true;
            }
            prevY = y;
            if (i == planLen) planTipY = y;
            // Counts consecutive bridge steps and resets on land, so pillars fall on steps 8, 16
            // and so on of each bridge run.
            if (bridge) bridgeStep++; else bridgeStep = 0;
            boolean pillarHere = bridge && bridgeStep % BRIDGE_FENCE_SPACING == 0;
            int deckHalf = bridge ? 2 : ROAD_HALF_WIDTH;
            for (int w = -deckHalf; w <= deckHalf; w++) {
                int cx = x + px * w, cz = z + pz * w;
                if (!level.m_7232_(cx >> 4, cz >> 4)) continue;
                // Only the inner 3 columns become walk columns, even on a 5-wide bridge.
                if (Math.abs(w) <= ROAD_HALF_WIDTH) {
                    if (plan.addWalkColumn(cx, cz)) walkDirty = true;
                }
                if (bridge) {
                    addBridgeColumn(rp, cx, y, cz);
                    // An outer bridge column gets a fence unless it is a walk column, its outward
                    // neighbor has a deck or crossing at this height, or a Blocks.f_152481_ block
                    // lies within one block here. In those cases the two blocks above are cleared
                    // instead.
                    if (Math.abs(w) == 2) {
                        int sgn = Integer.signum(w);
                        if (plan.isWalkColumn(cx, cz)
                                || crossingDeckAt(level, cx + px * sgn, cz + pz * sgn, y)
                                || crossingRoadAt(level, cx, cz, y)) {
                            rp.fenceClearBlocks.add(new BlockPos(cx, y + 1, cz));
                            rp.fenceClearBlocks.add(new BlockPos(cx, y + 2, cz));
                        } else {
                            addFence(rp, cx, y + 1, cz);
                            if (pillarHere) addFenceDown(rp, cx, y, cz);
                        }
                    } else {
                        // Inner deck columns get two blocks of headroom cleared.
                        rp.fenceClearBlocks.add(new BlockPos(cx, y + 1, cz));
                        rp.fenceClearBlocks.add(new BlockPos(cx, y + 2, cz));
                    }
                } else {
                    addRoadColumn(rp, cx, y, cz);
                    rp.fenceClearBlocks.add(new BlockPos(cx, y + 1, cz));
                    rp.fenceClearBlocks.add(new BlockPos(cx, y + 2, cz));
                }
            }
            // When the height changed between consecutive steps, a fence at deck+2 is added on
            // both outer edges of the current step if it is a bridge, and of the previous step if
            // that was a bridge.
            if (lastY != Integer.MIN_VALUE && lastY != y) {
                if (bridge) {
                    int fx1 = x + px * 2, fz1 = z + pz * 2;
                    int fx2 = x - px * 2, fz2 = z - pz * 2;
                    if (level.m_7232_(fx1 >> 4, fz1 >> 4)) addBridgeParapet(rp, level, fx1, y + 2, fz1, px, pz, +1, y);
                    if (level.m_7232_(fx2 >> 4, fz2 >> 4)) addBridgeParapet(rp, level, fx2, y + 2, fz2, px, pz, -1, y);
                }
                if (lastBridge) {
                    int lx = x - sx, lz = z - sz;
                    int fx1 = lx + px * 2, fz1 = lz + pz * 2;
                    int fx2 = lx - px * 2, fz2 = lz - pz * 2;
                    if (level.m_7232_(fx1 >> 4, fz1 >> 4)) addBridgeParapet(rp, level, fx1, lastY + 2, fz1, px, pz, +1, lastY);
                    if (level.m_7232_(fx2 >> 4, fz2 >> 4)) addBridgeParapet(rp, level, fx2, lastY + 2, fz2, px, pz, -1, lastY);
                }
            }
            lastY = y;
            lastBridge = bridge;
            // deepL is the +perpendicular side and deepR the other side, both judged against this
            // step's road height.
            if (!bridge) {
                landAt[i] = true;
                yAt[i] = y;
                deepL[i] = deepFillSide(level, x, z, px, pz, +1, y);
                deepR[i] = deepFillSide(level, x, z, px, pz, -1, y);
            }
            if (!bridge) {
                // Trees are cleared from w = 2..6 and side blocks from w = 2..3 on both sides, all
                // at road height y.
                for (int w = ROAD_HALF_WIDTH + 1; w <= ROAD_HALF_WIDTH + TREE_MARGIN; w++) {
                    int lx = x + px * w, lz = z + pz * w;
                    if (level.m_7232_(lx >> 4, lz >> 4)) {
                        rp.treeClearBlocks.add(new BlockPos(lx, y, lz));
                        if (w <= ROAD_HALF_WIDTH + SIDE_CLEAR_MARGIN)
                            rp.sideClearBlocks.add(new BlockPos(lx, y, lz));
                    }
                    int rx = x - px * w, rz = z - pz * w;
                    if (level.m_7232_(rx >> 4, rz >> 4)) {
                        rp.treeClearBlocks.add(new BlockPos(rx, y, rz));
                        if (w <= ROAD_HALF_WIDTH + SIDE_CLEAR_MARGIN)
                            rp.sideClearBlocks.add(new BlockPos(rx, y, rz));
                    }
                }
            }
        }

        // Second pass: column w = 2 beside land steps near deep fill gets a filled grass shoulder.
        x = x0;
        z = z0;
        for (int i = 0; i <= len; i++, x += sx, z += sz) {
            if (!landAt[i]) continue;
            int hw = ROAD_HALF_WIDTH + 1;
            if (nearDeep(deepL, i)) {
                int cx = x + px * hw, cz = z + pz * hw;
                // A shoulder on a walk column gets no fence, so paths crossing the street stay
                // open.
                if (plan.isWalkColumn(cx, cz)) {
                    addShoulderNoFence(rp, level, cx, yAt[i], cz);
                } else {
                    addShoulder(rp, level, cx, yAt[i], cz);
                    // When the previous step also had a fenced shoulder on this side, a guard
                    // fence covers any height change between the two.
                    if (i > 0 && landAt[i - 1] && nearDeep(deepL, i - 1)) {
                        shoulderStepGuard(rp, level,
                                x - sx + px * hw, z - sz + pz * hw, yAt[i - 1],
                                cx, cz, yAt[i]);
                    }
                }
            }
            if (nearDeep(deepR, i)) {
                int cx = x - px * hw, cz = z - pz * hw;
                if (plan.isWalkColumn(cx, cz)) {
                    addShoulderNoFence(rp, level, cx, yAt[i], cz);
                } else {
                    addShoulder(rp, level, cx, yAt[i], cz);
                    if (i > 0 && landAt[i - 1] && nearDeep(deepR, i - 1)) {
                        shoulderStepGuard(rp, level,
                                x - sx - px * hw, z - sz - pz * hw, yAt[i - 1],
                                cx, cz, yAt[i]);
                    }
                }
            }
        }

        // This is -1 when seg is not in plan.roads, as with the scratch plan of a standalone
        // cross. nearPlotConnector then returns false.
        int segIndex = plan.roads.indexOf(seg);
        int stairX = x0 + sx * STAIR_SPACING;
        int stairZ = z0 + sz * STAIR_SPACING;
        // Side stairs are tried at steps 10, 20 and so on. A side is skipped if it has deep fill
        // (already fenced) or if a plot connector on that side joins within 10 steps.
        for (int i = STAIR_SPACING; i <= len; i += STAIR_SPACING, stairX += sx * STAIR_SPACING, stairZ += sz * STAIR_SPACING) {
            if (!landAt[i]) continue;
            if (!nearDeep(deepL, i) && !nearPlotConnector(plan, segIndex, x0, z0, sx, sz, px, pz, i, +1)) {
                layStairRun(rp, level, stairX, stairZ, yAt[i], px, pz, sx, sz);
            }
            if (!nearDeep(deepR, i) && !nearPlotConnector(plan, segIndex, x0, z0, sx, sz, px, pz, i, -1)) {
                layStairRun(rp, level, stairX, stairZ, yAt[i], -px, -pz, sx, sz);
            }
        }

        RoadScheduler.enqueue(rp, RoadScheduler.Priority.HIGH);
        // Dirty marking happens only when addWalkColumn reported at least one new column.
        if (walkDirty) CityPlanManager.markDirtyExternal(level);
        // The fallback prevY is the last step's height.
        return planTipY != Integer.MIN_VALUE ? planTipY : prevY;
    }

    /**
     * The four axis directions, +x, -x, +z and -z.
     */
    private static final int[][] CROSS_DIRS = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};

    public static void layStandaloneCross(ServerLevel level, BlockPos center) {
        layStandaloneCross(level, center, null);
    }

    /**
     * Lays four 62-column streets out from center, all starting at the center's ground height so
     * they meet level. Walk columns go into a throwaway CityPlan.
     */
    public static void layStandaloneCross(ServerLevel level, BlockPos center, String factionId) {
        if (center == null) return;
        if (!level.m_7232_(center.m_123341_() >> 4, center.m_123343_() >> 4)) return;
        int startY = TowerFootprint.groundY(center);
        CityPlan scratch = new CityPlan("__standalone_cross__", center);
        for (int[] d : CROSS_DIRS) {
            BlockPos b = center.m_7918_(d[0] * STANDALONE_CROSS_LEN, 0, d[1] * STANDALONE_CROSS_LEN);
            RoadSegment seg = new RoadSegment(center, b, true);
            layStreet(level, scratch, seg, startY);
        }
    }

    public static boolean layConnector(ServerLevel level, CityPlan plan, Plot plot, WorkerStructureProvider.Chosen chosen) {
        // Returns true when there is nothing to lay, and false only when some needed column fails
        // the m_7232_ test.
        if (plot == null || plot.anchor == null || plot.roadConnect == null) return true;
        int scx = plot.roadConnect.m_123341_(), scz = plot.roadConnect.m_123343_();
        int ax = plot.anchor.m_123341_(), az = plot.anchor.m_123343_();
        // For an anchor off both axes, both components are nonzero and the connector runs
        // diagonally.
        int ux = Integer.signum(ax - scx), uz = Integer.signum(az - scz); // outward
        if (ux == 0 && uz == 0) return true;
        int vx = -uz, vz = ux; // sideways
        // Example: roadConnect (0,0), anchor (0,12) and a 9x7 plot give half = 4 and endK = 12-4-1
        // = 7, so steps k = 1..7 are laid.
        int sideDist = Math.abs(ax - scx) + Math.abs(az - scz);
        int half = Math.max(plot.width, plot.depth) / 2;
        int startK = 1, endK = sideDist - half - 1; // out past the road edge, on to just before the footprint
        int roadY;
        if (!level.m_7232_(scx >> 4, scz >> 4)) return false; // road column not loaded
        // One height for the whole connector, taken from the surface at the road point.
        roadY = RoadGround.surfaceYNoTrees(level, scx, scz);

        List<Integer> laterals = new ArrayList<>();
        // The building's own road columns are left out of the connector, so they are not
        // overwritten.
        Set<Long> buildingRoadCols = chosen != null
                ? WorkerStructureProvider.roadBlockColumns(plot.anchor, chosen) : Collections.emptySet();

        if (chosen != null) {
            // Prefers the nearest connection columns and falls back to stair columns. laterals
            // collects the sideways offset of every column at that nearest distance, giving one
            // parallel run per entry.
            int bestDu = nearestFacing(WorkerStructureProvider.connectionColumns(plot.anchor, chosen),
                    scx, scz, ux, uz, vx, vz, sideDist, laterals);
            if (bestDu == Integer.MAX_VALUE) {
                laterals.clear();
                bestDu = nearestFacing(WorkerStructureProvider.stairColumns(plot.anchor, chosen),
                        scx, scz, ux, uz, vx, vz, sideDist, laterals);
            }
            if (bestDu != Integer.MAX_VALUE) {
                endK = bestDu - 1; // cap at the nearest entry (or nearest stair if no door), not behind the building
            }
        }

        // Default: one straight run with no sideways offset.
        if (laterals.isEmpty()) laterals.add(0);
        if (endK < startK) return true; // nothing of the connector to lay (building touches the road)

        boolean allLoaded = true;
        RoadPlan rp = new RoadPlan(level);
        // The bridged column at this step gets a fence-down pillar.
        int midK = (startK + endK) / 2;

        // Register the connector's walk columns with the plan so pathfinding can use them
        // before the blocks are placed.
        Set<Long> walkCols = new HashSet<>();
        boolean walkDirty = false;
        // Walk columns are registered before any blocks are planned, using the same geometry as
        // the laying loop below.
        for (int lateral : laterals) {
            for (int k = startK; k <= endK; ++k) { // straight run out from the road
                int wx = scx + ux * k + vx * lateral, wz = scz + uz * k + vz * lateral;
                walkCols.add(colKey(wx, wz));
                if (plan != null && plan.addWalkColumn(wx, wz)) walkDirty = true;
            }
            // The sideways run covers j = 0..lateral inclusive. Lateral -2 gives j = 0, -1, -2;
            // lateral 0 skips it.
            int stp = Integer.signum(lateral); // plus the sideways run at startK over to the lateral
            for (int j = 0; stp != 0 && j != lateral + stp; j += stp) {
                int wx = scx + ux * startK + vx * j, wz = scz + uz * startK + vz * j;
                walkCols.add(colKey(wx, wz));
                if (plan != null && plan.addWalkColumn(wx, wz)) walkDirty = true;
            }
        }
        if (walkDirty) CityPlanManager.markDirtyExternal(level);

        // Same geometry as the registration loop, now filling the RoadPlan.
        for (int lateral : laterals) {
            int step = Integer.signum(lateral);
            // sideways run along the first row over to the lateral
            for (int j = 0; step != 0 && j != lateral + step; j += step) {
                int cx = scx + ux * startK + vx * j, cz = scz + uz * startK + vz * j;
                if (!level.m_7232_(cx >> 4, cz >> 4)) { allLoaded = false; continue; }
                clearFenceColumn(rp, level, cx, cz, roadY);
                if (isBuildingRoadCol(buildingRoadCols, cx, cz)) continue;
                addConnectorColumn(rp, level, cx, roadY, cz);
            }

            for (int k = startK; k <= endK; ++k) {
                int cx = scx + ux * k + vx * lateral, cz = scz + uz * k + vz * lateral;
                if (!level.m_7232_(cx >> 4, cz >> 4)) { allLoaded = false; continue; }
                clearFenceColumn(rp, level, cx, cz, roadY);
                // A stair at roadY or one above ends this lateral's run at that column.
                if (isStairAt(level, cx, roadY, cz)) break; // an existing stair ends the run here
                if (isBuildingRoadCol(buildingRoadCols, cx, cz)) continue;
                boolean bridged = addConnectorColumn(rp, level, cx, roadY, cz);
                if (bridged && k == midK) addFenceDown(rp, cx, roadY, cz);
                // Bridged columns past k = 1 get a plank and fence on each side. A side is skipped
                // if it is a connector walk column, a plan walk column or a building road column.
                if (bridged && k > 1) {
                    for (int s = -1; s <= 1; s += 2) {
                        int fx = cx + vx * s, fz = cz + vz * s;
                        if (level.m_7232_(fx >> 4, fz >> 4)
                                && !walkCols.contains(colKey(fx, fz))
                                && (plan == null || !plan.isWalkColumn(fx, fz))
                                && !isBuildingRoadCol(buildingRoadCols, fx, fz)) {
                            addBridgeColumn(rp, fx, roadY, fz);
                            addFence(rp, fx, roadY + 1, fz);
                        }
                    }
                }
            }
        }

        // Stairs are laid from the connector mouth along the street's a-to-b direction, one run
        // per lateral between the smallest and largest. This is skipped when the outward side
        // shows deep fill.
        RoadSegment road = plan != null ? plan.roadOf(plot) : null;
        if (road != null && !sideHasDeepFill(level, scx, scz, ux, uz, vx, vz, roadY)) {
            int rsx = Integer.signum(road.b.m_123341_() - road.a.m_123341_());
            int rsz = Integer.signum(road.b.m_123343_() - road.a.m_123343_());
            if (rsx != 0 || rsz != 0) {
                int loLat = laterals.get(0), hiLat = laterals.get(0);
                for (int lateral : laterals) {
                    loLat = Math.min(loLat, lateral);
                    hiLat = Math.max(hiLat, lateral);
                }
                for (int lat = loLat; lat <= hiLat; ++lat)
                    layStairRun(rp, level, scx + vx * lat, scz + vz * lat, roadY, ux, uz, rsx, rsz);
            }
        }

        RoadScheduler.enqueue(rp, RoadScheduler.Priority.HIGH);
        return allLoaded;
    }

    /**
     * Example: roadY 64 and deck 70 give base 64 and top 73. The span of 9 exceeds 8, so top
     * becomes 72 and heights 65..72 are cleared.
     */
    private static void clearFenceColumn(RoadPlan rp, ServerLevel level, int cx, int cz, int roadY) {
        int deck = level.m_7232_(cx >> 4, cz >> 4) ? RoadGround.existingBridgeDeckY(level, cx, cz) : Integer.MIN_VALUE;
        int base = deck != Integer.MIN_VALUE ? Math.min(roadY, deck) : roadY;
        int top = deck != Integer.MIN_VALUE ? Math.max(roadY, deck) : roadY;
        top += CONNECTOR_FENCE_CLEAR_HEIGHT;
        if (top - base > CONNECTOR_FENCE_CLEAR_SPAN_MAX) top = base + CONNECTOR_FENCE_CLEAR_SPAN_MAX;
        for (int y = base + 1; y <= top; ++y) rp.fenceClearBlocks.add(new BlockPos(cx, y, cz));
    }

    /**
     * Returns true when the column became a plank deck over water or an existing deck, and false
     * for a plain road column.
     */
    private static boolean addConnectorColumn(RoadPlan rp, ServerLevel level, int x, int y, int z) {
        if (RoadGround.waterSurfaceY(level, x, z) != Integer.MIN_VALUE
                || RoadGround.existingBridgeDeckY(level, x, z) != Integer.MIN_VALUE) {
            addBridgeColumn(rp, x, y, z);
            return true;
        }
        addRoadColumn(rp, x, y, z);
        return false;
    }

    /**
     * du is the distance along the outward direction and dv the sideways offset. Only columns with
     * du in 1..sideDist count. Returns Integer.MAX_VALUE when none qualify, and appends the dv of
     * every column tied at the smallest du.
     */
    private static int nearestFacing(List<BlockPos> cols, int scx, int scz, int ux, int uz, int vx, int vz,
            int sideDist, List<Integer> lateralsOut) {
        int bestDu = Integer.MAX_VALUE;
        List<int[]> hits = new ArrayList<>();
        for (BlockPos dcol : cols) {
            int du = (dcol.m_123341_() - scx) * ux + (dcol.m_123343_() - scz) * uz;
            int dv = (dcol.m_123341_() - scx) * vx + (dcol.m_123343_() - scz) * vz;
            if (du < 1 || du > sideDist) continue;
            hits.add(new int[]{du, dv});
            if (du < bestDu) bestDu = du;
        }
        for (int[] dd : hits) if (dd[0] == bestDu) lateralsOut.add(dd[1]);
        return bestDu;
    }

    private static boolean isBuildingRoadCol(Set<Long> cols, int x, int z) {
        // Same result as contains alone; an empty set just answers false earlier.
        return !cols.isEmpty() && cols.contains(colKey(x, z));
    }

    /**
     * x goes in the high 32 bits and z in the low 32 bits. Masking z stops a negative z from
     * filling the high bits; x=1, z=-1 gives 0x00000001FFFFFFFF.
     */
    private static long colKey(int x, int z) {
        return ((long) x << 32) ^ (z & 0xFFFFFFFFL);
    }

    /**
     * Returns the height of the first Blocks.f_152481_ block found, scanning ahead column by
     * column. Within a column, base-r is tried before base+r, so the lower of two equally distant
     * hits wins. Returns Integer.MIN_VALUE when none is found.
     */
    private static int crossingRoadY(ServerLevel level, int x, int z, int sx, int sz, int prevY) {
        int base = prevY == Integer.MIN_VALUE ? RoadGround.surfaceYNoTrees(level, x, z) : prevY;
        for (int k = 0; k <= CROSS_LOOKAHEAD; k++) {
            int cx = x + sx * k, cz = z + sz * k;
            if (!level.m_7232_(cx >> 4, cz >> 4)) continue;
            for (int r = 0; r <= CROSS_WINDOW; r++) {
                if (level.m_8055_(new BlockPos(cx, base - r, cz)).m_60713_(Blocks.f_152481_)) return base - r;
                if (r > 0 && level.m_8055_(new BlockPos(cx, base + r, cz)).m_60713_(Blocks.f_152481_)) return base + r;
            }
        }
        return Integer.MIN_VALUE;
    }

    /**
     * Keeps b's Y. Returns b when no step is possible, no target is found, or a column fails the
     * m_7232_ test.
     */
    private static BlockPos extendedEndpoint(ServerLevel level, BlockPos b, int sx, int sz) {
        if (sx == 0 && sz == 0) return b;
        int bx = b.m_123341_(), bz = b.m_123343_();
        if (RoadGround.waterSurfaceY(level, bx, bz) != Integer.MIN_VALUE) {
            int x = bx, z = bz;
            for (int step = 1; step <= TIP_EXTEND_MAX; step++) {
                x += sx; z += sz;
                if (!level.m_7232_(x >> 4, z >> 4)) break;
                if (RoadGround.waterSurfaceY(level, x, z) == Integer.MIN_VALUE) {
                    return new BlockPos(x, b.m_123342_(), z);
                }
            }
            return b;
        }
        int x = bx, z = bz;
        for (int step = 1; step <= TIP_CONNECT_LOOKAHEAD; step++) {
            x += sx; z += sz;
            if (!level.m_7232_(x >> 4, z >> 4)) break;
            if (existingRoadColumn(level, x, z)) return new BlockPos(x, b.m_123342_(), z);
        }
        return b;
    }

    /**
     * Looks for a Blocks.f_152481_ block from 3 below to 6 above the surface.
     */
    private static boolean existingRoadColumn(ServerLevel level, int x, int z) {
        int surf = RoadGround.surfaceYNoTrees(level, x, z);
        for (int dy = -3; dy <= 6; dy++)
            if (level.m_8055_(new BlockPos(x, surf + dy, z)).m_60713_(Blocks.f_152481_)) return true;
        return false;
    }

    private static boolean isStairAt(ServerLevel level, int x, int y, int z) {
        if (!level.m_7232_(x >> 4, z >> 4)) return false;
        // Checks the given height and the one above.
        return level.m_8055_(new BlockPos(x, y, z)).m_60734_() instanceof StairBlock
                || level.m_8055_(new BlockPos(x, y + 1, z)).m_60734_() instanceof StairBlock;
    }

    /**
     * A land road column goes into four sets: road, flatten, fill and clear.
     */
    private static void addRoadColumn(RoadPlan rp, int x, int y, int z) {
        BlockPos p = new BlockPos(x, y, z);
        rp.roadBlocks.add(p);
        rp.flattenBlocks.add(p);
        rp.fillBlocks.add(p);
        rp.clearBlocks.add(p);
    }

    /**
     * A bridge column is a plank with clearing, without the fill that land columns get.
     */
    private static void addBridgeColumn(RoadPlan rp, int x, int y, int z) {
        BlockPos p = new BlockPos(x, y, z);
        rp.plankBlocks.add(p);
        rp.bridgeClearBlocks.add(p);
    }

    private static void addFenceDown(RoadPlan rp, int x, int y, int z) {
        rp.fenceDownBlocks.add(new BlockPos(x, y, z));
    }

    private static void addFence(RoadPlan rp, int x, int y, int z) {
        rp.fenceBlocks.add(new BlockPos(x, y, z));
    }

    /**
     * Where the outward neighbor has a crossing deck or road at deckY, the fence spot is cleared
     * instead, leaving the junction open.
     */
    private static void addBridgeParapet(RoadPlan rp, ServerLevel level, int cx, int fenceY, int cz,
                                         int px, int pz, int sgn, int deckY) {
        if (crossingDeckAt(level, cx + px * sgn, cz + pz * sgn, deckY)) {
            rp.fenceClearBlocks.add(new BlockPos(cx, fenceY, cz));
        } else {
            addFence(rp, cx, fenceY, cz);
        }
    }

    /**
     * The first deck found within 24 columns decides the result. It is returned if it lies within
     * 3 of wantY, and otherwise Integer.MIN_VALUE, as also when no deck is found or a column fails
     * the m_7232_ test.
     */
    private static int bridgeJoinTargetY(ServerLevel level, int x, int z, int sx, int sz, int wantY) {
        if (wantY == Integer.MIN_VALUE) return Integer.MIN_VALUE;
        for (int k = 0; k <= BRIDGE_JOIN_LOOKAHEAD; k++) {
            int cx = x + sx * k, cz = z + sz * k;
            if (!level.m_7232_(cx >> 4, cz >> 4)) return Integer.MIN_VALUE;
            int deck = RoadGround.existingBridgeDeckY(level, cx, cz);
            if (deck != Integer.MIN_VALUE) {
                return Math.abs(deck - wantY) <= BRIDGE_JOIN_MAX ? deck : Integer.MIN_VALUE;
            }
        }
        return Integer.MIN_VALUE;
    }

    private static void addBridgeJoinStairs(RoadPlan rp, ServerLevel level, int x, int z,
                                            int px, int pz, int stairY, int sx, int sz, int stepDir) {
        // The stair faces the travel direction when climbing and the reverse when descending. No
        // stairs are added when no Direction results.
        var facing = Direction.m_122378_(stepDir > 0 ? sx : -sx, 0, stepDir > 0 ? sz : -sz);
        if (facing == null) return;
        // Stairs span only the inner 3 columns; the outer bridge columns are left as they are.
        for (int w = -1; w <= 1; w++) {
            int cx = x + px * w, cz = z + pz * w;
            if (!level.m_7232_(cx >> 4, cz >> 4)) continue;
            rp.stairBlocks.add(new RoadPlan.Stair(new BlockPos(cx, stairY, cz), facing));
            rp.fenceClearBlocks.add(new BlockPos(cx, stairY + 1, cz));
            rp.fenceClearBlocks.add(new BlockPos(cx, stairY + 2, cz));
        }
    }

    /**
     * True for a deck within 2 blocks of y, or a Blocks.f_152481_ block within 1 block of y.
     */
    private static boolean crossingDeckAt(ServerLevel level, int x, int z, int y) {
        if (!level.m_7232_(x >> 4, z >> 4)) return false;
        int deck = RoadGround.existingBridgeDeckY(level, x, z);
        if (deck != Integer.MIN_VALUE && Math.abs(deck - y) <= 2) return true;
        for (int dy = -1; dy <= 1; dy++) {
            if (level.m_8055_(new BlockPos(x, y + dy, z)).m_60713_(Blocks.f_152481_)) return true;
        }
        return false;
    }

    /**
     * Like crossingDeckAt but ignores bridge decks.
     */
    private static boolean crossingRoadAt(ServerLevel level, int x, int z, int y) {
        if (!level.m_7232_(x >> 4, z >> 4)) return false;
        for (int dy = -1; dy <= 1; dy++) {
            if (level.m_8055_(new BlockPos(x, y + dy, z)).m_60713_(Blocks.f_152481_)) return true;
        }
        return false;
    }

    /**
     * Water columns are ignored. Example: road 70 and ground 62 give a drop of 8 > 7, so that side
     * is deep.
     */
    private static boolean deepFillSide(ServerLevel level, int x, int z, int px, int pz, int sign, int roadY) {
        for (int w = 1; w <= DEEP_FILL_NEAR; w++) {
            int cx = x + px * w * sign, cz = z + pz * w * sign;
            if (!level.m_7232_(cx >> 4, cz >> 4)) continue;
            if (RoadGround.waterSurfaceY(level, cx, cz) != Integer.MIN_VALUE) continue;
            if (roadY - RoadGround.surfaceYNoTrees(level, cx, cz) > DEEP_FILL_FENCE_DEPTH) return true;
        }
        return false;
    }

    /**
     * Checks five start points offset -2..2 along (vx, vz), each looking outward along (fx, fz).
     */
    private static boolean sideHasDeepFill(ServerLevel level, int x, int z, int fx, int fz,
                                           int vx, int vz, int roadY) {
        for (int off = -SIDE_CLEAR_MARGIN; off <= SIDE_CLEAR_MARGIN; off++) {
            if (deepFillSide(level, x + vx * off, z + vz * off, fx, fz, +1, roadY)) return true;
        }
        return false;
    }

    private static boolean nearDeep(boolean[] deep, int i) {
        // STAIR_SPACING / 4 is 2 by integer division, so the window is i-2..i+2, clamped to the
        // array bounds.
        int from = Math.max(0, i - STAIR_SPACING / 4), to = Math.min(deep.length - 1, i + STAIR_SPACING / 4);
        for (int j = from; j <= to; j++) if (deep[j]) return true;
        return false;
    }

    /**
     * pi is the step index at which the plot's road point lies along the street. pSide is the sign
     * of the anchor's offset along the perpendicular, and an offset of zero counts as +1.
     */
    private static boolean nearPlotConnector(CityPlan plan, int segIndex, int x0, int z0,
                                             int sx, int sz, int px, int pz, int i, int side) {
        if (segIndex < 0) return false;
        for (Plot p : plan.plots) {
            if (p.streetIndex != segIndex || p.roadConnect == null || p.anchor == null) continue;
            int pi = (p.roadConnect.m_123341_() - x0) * sx + (p.roadConnect.m_123343_() - z0) * sz;
            if (Math.abs(pi - i) > STAIR_SPACING) continue;
            int pSide = ((p.anchor.m_123341_() - p.roadConnect.m_123341_()) * px
                    + (p.anchor.m_123343_() - p.roadConnect.m_123343_()) * pz >= 0) ? +1 : -1;
            if (pSide == side) return true;
        }
        return false;
    }

    /**
     * A filled grass shoulder with a fence one above it.
     */
    private static void addShoulder(RoadPlan rp, ServerLevel level, int x, int y, int z) {
        if (!level.m_7232_(x >> 4, z >> 4)) return;
        BlockPos p = new BlockPos(x, y, z);
        rp.flattenBlocks.add(p);
        rp.fillBlocks.add(p);
        rp.clearBlocks.add(p);
        rp.grassBlocks.add(p);
        addFence(rp, x, y + 1, z);
    }

    /**
     * Same shoulder, but the two blocks above are cleared instead of fenced.
     */
    private static void addShoulderNoFence(RoadPlan rp, ServerLevel level, int x, int y, int z) {
        if (!level.m_7232_(x >> 4, z >> 4)) return;
        BlockPos p = new BlockPos(x, y, z);
        rp.flattenBlocks.add(p);
        rp.fillBlocks.add(p);
        rp.clearBlocks.add(p);
        rp.grassBlocks.add(p);
        rp.fenceClearBlocks.add(new BlockPos(x, y + 1, z));
        rp.fenceClearBlocks.add(new BlockPos(x, y + 2, z));
    }

    /**
     * The fence goes on the lower column at one above the higher column's height. Example: yPrev
     * 64 and yCur 65 put a fence at 66 on the previous column, above its shoulder fence at 65.
     */
    private static void shoulderStepGuard(RoadPlan rp, ServerLevel level,
                                          int xPrev, int zPrev, int yPrev,
                                          int xCur, int zCur, int yCur) {
        if (yPrev == yCur) return;
        int guardY = Math.max(yPrev, yCur) + 1;
        if (yPrev < yCur) {
            if (level.m_7232_(xPrev >> 4, zPrev >> 4)) addFence(rp, xPrev, guardY, zPrev);
        } else {
            if (level.m_7232_(xCur >> 4, zCur >> 4)) addFence(rp, xCur, guardY, zCur);
        }
    }

    /**
     * Starts two columns out along (fx, fz) and steps along (sx, sz), lowering one block per
     * column until ground is reached. Example: roadY 70 over flat ground 66 gives stairs at 70,
     * 69, 68 and 67, then a closing stair at 66 in the next column.
     */
    private static void layStairRun(RoadPlan rp, ServerLevel level, int x, int z, int roadY,
                                    int fx, int fz, int sx, int sz) {
        int cx = x + fx * 2, cz = z + fz * 2;
        if (!level.m_7232_(cx >> 4, cz >> 4)) return;
        if (RoadGround.waterSurfaceY(level, cx, cz) != Integer.MIN_VALUE) return; // no stairs into water
        if (roadY - RoadGround.surfaceYNoTrees(level, cx, cz) < STAIR_MIN_DROP) return; // need ≥2 blocks to stair down
        var travel = Direction.m_122378_(sx, 0, sz);
        if (travel == null) return;
        var facing = travel.m_122424_(); // stair's "up" faces back up the slope
        int y = roadY;
        for (int j = 0; j <= STAIR_MAX_RUN; j++) {
            int rx = cx + sx * j, rz = cz + sz * j;
            if (!level.m_7232_(rx >> 4, rz >> 4)) return;
            if (RoadGround.waterSurfaceY(level, rx, rz) != Integer.MIN_VALUE) return;
            int ground = RoadGround.surfaceYNoTrees(level, rx, rz);
            if (ground >= y) return; // reached ground level
            rp.stairBlocks.add(new RoadPlan.Stair(new BlockPos(rx, y, rz), facing));
            // The closing stair is added only if its column passes the m_7232_ test and is not
            // water, and the run ends here either way.
            if (y - 1 <= ground) { // one more step down at the next column to reach the ground
                int ex = rx + sx, ez = rz + sz;
                if (level.m_7232_(ex >> 4, ez >> 4)
                        && RoadGround.waterSurfaceY(level, ex, ez) == Integer.MIN_VALUE)
                    rp.stairBlocks.add(new RoadPlan.Stair(new BlockPos(ex, y - 1, ez), facing));
                return;
            }
            y--;
        }
    }

}
