/*
 * Keeps one CityPlan per village centre in a static map that mirrors a SavedData entry. It decides
 * how each plan is laid out and when its streets are laid. ensurePlan loads the saved data first,
 * then lays out a new plan only for a centre that has none: four straight streets, rings of plots
 * on both sides, and structure keys in plot order. prepareInfrastructure and relayIncompleteRoads
 * pass a plot's street to CityRoadPlanner through lay, which marks the street built once it comes
 * out complete. Changes to plans are followed by setDirty, so the store writes PLANS on the next
 * world save.
 */
package com.example.villagerecruits.structures.cityplan;

import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.structures.TowerFootprint;
import com.example.villagerecruits.structures.production.ProductionStructures;
import com.example.villagerecruits.structures.workers.WorkerStructureProvider;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/** City plans by centre key, saved with the overworld: four streets with plots on both sides, each laid before its first building. */
public final class CityPlanManager {

    private CityPlanManager() {
    }

    /**
     * Saved data is looked up by this name, so existing worlds' plans are found only under it.
     */
    public static final String DATA_NAME = "village_city_plans";

    private static final int[][] DIRS = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}}; // as CityRoadPlanner's cross
    private static final int STREET_LEN = 62;   // as the starting crossroad
    private static final int PLOT_SIZE = 15;    // fits the largest building
    /**
     * Space kept between neighbouring plots along a street. It is also added to the clash radius
     * around a new plot.
     */
    private static final int PLOT_GAP = 2;
    /** Street centre line to plot centre: road, a gap of one for the connector, half a plot. */
    private static final int PLOT_OFFSET = CityRoadPlanner.ROAD_HALF_WIDTH + 2 + PLOT_SIZE / 2;
    /** First plot along a street, clear of the plots beside the crossing streets. */
    private static final int FIRST_PLOT = PLOT_OFFSET + PLOT_SIZE;

    /** Planned buildings in plot order; later plots are houses. */
    private static final String[] ORDER = {
            WorkerStructureProvider.SMALL_HOUSE, ProductionStructures.PREFIX + "lumber_camp",
            WorkerStructureProvider.SMALL_HOUSE, ProductionStructures.PREFIX + "mine_entrance",
            WorkerStructureProvider.WORKSHOP, ProductionStructures.PREFIX + "wheat_farm",
            WorkerStructureProvider.LARGE_HOUSE, ProductionStructures.PREFIX + "sheep_pen",
            WorkerStructureProvider.SMALL_HOUSE, ProductionStructures.PREFIX + "cow_pen",
            WorkerStructureProvider.LARGE_HOUSE, ProductionStructures.PREFIX + "forge"};

    /**
     * Insertion-ordered by centre key, so saving writes the plans in the order they were added or
     * loaded.
     */
    private static final Map<Long, CityPlan> PLANS = new LinkedHashMap<>();
    /** Streets laid this session that came out incomplete; not retried before the build. */
    private static final Set<RoadSegment> TRIED = new HashSet<>();

    public static CityPlan getByCenter(BlockPos center) {
        // Plans are keyed by VillageFaction.centerKey, so any position giving the same key finds
        // the same plan.
        return center == null ? null : PLANS.get(VillageFaction.centerKey(center));
    }

    public static Map<Long, CityPlan> getAll() {
        return PLANS;
    }

    /** The plan of a centre, laid out now if it has none yet. */
    public static CityPlan ensurePlan(ServerLevel level, VillageFaction faction, BlockPos center) {
        if (faction == null || center == null) return null;
        // Fetching the store first fills PLANS from disk. Without it, a saved centre would look
        // planless and get a fresh layout.
        store(level);
        CityPlan plan = getByCenter(center);
        if (plan == null) {
            // The new plan goes into PLANS only after layout returns, so clashes never compares
            // the new plan with itself.
            plan = layout(faction.id, center.m_7949_());
            PLANS.put(VillageFaction.centerKey(center), plan);
            setDirty(level);
        }
        return plan;
    }

    /** Plans for the faction's centre and its additional centres; returns the main one. */
    public static CityPlan ensurePlan(ServerLevel level, VillageFaction faction) {
        if (faction == null) return null;
        CityPlan main = ensurePlan(level, faction, faction.center);
        // Additional centres get plans too, but only the main centre's plan is returned. A null
        // main centre gives null while the other centres are still planned.
        for (BlockPos c : faction.additionalCenters) ensurePlan(level, faction, c);
        return main;
    }

    private static CityPlan layout(String factionId, BlockPos c) {
        CityPlan plan = new CityPlan(factionId, c);
        // Lays one street per direction, from the centre to STREET_LEN blocks out, at the centre's
        // height and not yet built. Their indices 0 to 3 follow DIRS, and Plot.streetIndex refers
        // to these indices.
        for (int[] d : DIRS) plan.roads.add(new RoadSegment(c, c.m_7918_(d[0] * STREET_LEN, 0, d[1] * STREET_LEN), false));
        int n = 0;
        // Plots are laid in rings outward. Each distance t along the streets, stepping by
        // PLOT_SIZE + PLOT_GAP = 17, gives up to eight plots (four streets, two sides) before the
        // next distance. t starts at FIRST_PLOT and continues while it stays within STREET_LEN.
        for (int t = FIRST_PLOT; t <= STREET_LEN; t += PLOT_SIZE + PLOT_GAP) {
            for (int s = 0; s < DIRS.length; s++) {
                int dx = DIRS[s][0], dz = DIRS[s][1];
                for (int side = -1; side <= 1; side += 2) {
                    BlockPos connect = c.m_7918_(dx * t, 0, dz * t);
                    // The anchor sits PLOT_OFFSET across the street from the connection point. For
                    // the +x street (dx 1, dz 0), side -1 moves it by (0, 0, -PLOT_OFFSET) and
                    // side 1 by (0, 0, +PLOT_OFFSET).
                    BlockPos anchor = connect.m_7918_(-dz * side * PLOT_OFFSET, 0, dx * side * PLOT_OFFSET);
                    // A clashing plot is dropped without using up n, so ORDER continues with the
                    // next plot that fits.
                    if (clashes(anchor)) continue;
                    // The first twelve plots take ORDER in turn. After that, an even n gives a
                    // small house and an odd n a large one, e.g. n 12 small, n 13 large.
                    String key = n < ORDER.length ? ORDER[n]
                            : n % 2 == 0 ? WorkerStructureProvider.SMALL_HOUSE : WorkerStructureProvider.LARGE_HOUSE;
                    plan.plots.add(new Plot(anchor, connect, PLOT_SIZE, PLOT_SIZE, key, s));
                    n++;
                }
            }
        }
        return plan;
    }

    /** Whether a plot there would overlap a plot or a street of another plan. */
    private static boolean clashes(BlockPos a) {
        // r is half a plot plus the gap: 15 / 2 + 2 = 9.
        int x = a.m_123341_(), z = a.m_123343_(), r = PLOT_SIZE / 2 + PLOT_GAP;
        for (CityPlan other : PLANS.values()) {
            for (Plot p : other.plots) {
                // Square test per axis. Against another 15-wide plot, reach is 9 + 7 = 16, so
                // anchors 16 or fewer blocks apart on both x and z clash.
                int reach = r + Math.max(p.width, p.depth) / 2;
                if (p.anchor != null && Math.abs(p.anchor.m_123341_() - x) <= reach
                        && Math.abs(p.anchor.m_123343_() - z) <= reach) return true;
            }
            for (RoadSegment s : other.roads) {
                // The test is whether the anchor lies inside each street's a-to-b bounding box,
                // widened on every side by r plus the road's half width.
                int w = r + CityRoadPlanner.ROAD_HALF_WIDTH;
                if (x + w >= Math.min(s.a.m_123341_(), s.b.m_123341_()) && x - w <= Math.max(s.a.m_123341_(), s.b.m_123341_())
                        && z + w >= Math.min(s.a.m_123343_(), s.b.m_123343_())
                        && z - w <= Math.max(s.a.m_123343_(), s.b.m_123343_())) return true;
            }
        }
        return false;
    }

    /** Lays the plot's street before its first building; true = road work queued, build next round. */
    public static boolean prepareInfrastructure(ServerLevel level, CityPlan plan, Plot plot) {
        RoadSegment seg = plan == null ? null : plan.roadOf(plot);
        // A street in TRIED already laid some blocks this session without finishing, so it is not
        // laid again here. relayIncompleteRoads ignores TRIED.
        return seg != null && !seg.built && !TRIED.contains(seg) && lay(level, plan, seg);
    }

    /** Re-lays the plot's street if it is incomplete; true = road work queued. */
    public static boolean relayIncompleteRoads(ServerLevel level, CityPlan plan, Plot plot) {
        RoadSegment seg = plan == null ? null : plan.roadOf(plot);
        return seg != null && !seg.built && lay(level, plan, seg);
    }

    private static boolean lay(ServerLevel level, CityPlan plan, RoadSegment seg) {
        CityRoadPlanner.LayResult r = new CityRoadPlanner.LayResult();
        // The street's height is the tower floor recorded at its start a. When no tower is
        // recorded there, it is Integer.MIN_VALUE, which layStreet receives as is.
        CityRoadPlanner.layStreet(level, plan, seg, TowerFootprint.groundY(seg.a), r);
        // Only a complete street is marked built and saved. A partial one stays unbuilt, so a
        // relay can lay it again.
        if (r.complete()) {
            seg.built = true;
            setDirty(level);
        }
        // Any street that got blocks goes into TRIED, which stops prepareInfrastructure from
        // laying it every round. The return value reports whether road work was queued, not
        // whether the street is finished.
        if (r.laidAny()) TRIED.add(seg);
        return r.laidAny();
    }

    /** Conquest: the plan of the centre passes to the new owner. */
    public static void transferPlan(ServerLevel level, String oldOwner, String newOwner, BlockPos center) {
        CityPlan plan = getByCenter(center);
        // An oldOwner that differs from the plan's faction leaves the plan unchanged. A null
        // oldOwner transfers it regardless.
        if (plan == null || newOwner == null || (oldOwner != null && !oldOwner.equals(plan.factionId))) return;
        plan.factionId = newOwner;
        setDirty(level);
    }

    public static void ensureLoaded(ServerLevel level) {
        store(level);
    }

    public static void setDirty(ServerLevel level) {
        // Fetching the store loads it if needed, then marks it dirty so the world writes PLANS on
        // its next save.
        store(level).m_77762_();
    }

    /** Dirty from the road planner (new walk columns). */
    public static void markDirtyExternal(ServerLevel level) {
        setDirty(level);
    }

    public static void reset() {
        // TRIED is cleared too, so streets left incomplete are laid by prepareInfrastructure again
        // after a reset.
        PLANS.clear();
        TRIED.clear();
    }

    private static Store store(ServerLevel level) {
        // Reads or creates the saved data in the overworld's storage, whichever level is passed.
        // The storage keeps the result, so load or the factory runs only on first access. When
        // nothing is saved, the factory clears PLANS so plans from a previous world do not carry
        // over.
        return level.m_7654_().m_129783_().m_8895_().m_164861_(Store::load, () -> {
            PLANS.clear();
            return new Store();
        }, DATA_NAME);
    }

    /** Saved form of PLANS; positions as packed longs. */
    private static final class Store extends SavedData {

        @Override
        public CompoundTag m_7176_(CompoundTag tag) {
            ListTag list = new ListTag();
            for (CityPlan plan : PLANS.values()) {
                CompoundTag t = new CompoundTag();
                t.m_128359_("faction", plan.factionId);
                t.m_128356_("center", plan.center.m_121878_());
                // Walk columns are written as their packed x/z longs, unchanged.
                t.m_128388_("walk", plan.walkColumns.stream().mapToLong(Long::longValue).toArray());
                ListTag roads = new ListTag();
                for (RoadSegment s : plan.roads) {
                    CompoundTag r = new CompoundTag();
                    r.m_128356_("a", s.a.m_121878_());
                    r.m_128356_("b", s.b.m_121878_());
                    r.m_128379_("built", s.built);
                    roads.add(r);
                }
                t.m_128365_("roads", roads);
                ListTag plots = new ListTag();
                for (Plot p : plan.plots) {
                    CompoundTag q = new CompoundTag();
                    // Positions are packed into longs on save and unpacked with BlockPos.of on
                    // load.
                    q.m_128356_("anchor", p.anchor.m_121878_());
                    q.m_128356_("connect", p.roadConnect.m_121878_());
                    q.m_128405_("w", p.width);
                    q.m_128405_("d", p.depth);
                    // A null key is left out of the tag, and load turns a missing key back into
                    // null, meaning any structure.
                    if (p.structureKey != null) q.m_128359_("key", p.structureKey);
                    q.m_128405_("street", p.streetIndex);
                    q.m_128379_("built", p.built);
                    q.m_128379_("roadBuilt", p.roadBuilt);
                    plots.add(q);
                }
                t.m_128365_("plots", plots);
                list.add(t);
            }
            tag.m_128365_("Plans", list);
            return tag;
        }

        static Store load(CompoundTag tag) {
            // Load replaces PLANS with the tag's plans. The returned Store holds no data of its
            // own; its save writes whatever PLANS holds.
            PLANS.clear();
            // Type 10 is the compound tag, so only compound entries are read.
            ListTag list = tag.m_128437_("Plans", 10);
            for (int i = 0; i < list.size(); i++) {
                CompoundTag t = list.m_128728_(i);
                CityPlan plan = new CityPlan(t.m_128461_("faction"), BlockPos.m_122022_(t.m_128454_("center")));
                for (long k : t.m_128467_("walk")) plan.walkColumns.add(k);
                ListTag roads = t.m_128437_("roads", 10);
                for (int j = 0; j < roads.size(); j++) {
                    CompoundTag r = roads.m_128728_(j);
                    plan.roads.add(new RoadSegment(BlockPos.m_122022_(r.m_128454_("a")),
                            BlockPos.m_122022_(r.m_128454_("b")), r.m_128471_("built")));
                }
                ListTag plots = t.m_128437_("plots", 10);
                for (int j = 0; j < plots.size(); j++) {
                    CompoundTag q = plots.m_128728_(j);
                    Plot p = new Plot(BlockPos.m_122022_(q.m_128454_("anchor")), BlockPos.m_122022_(q.m_128454_("connect")),
                            q.m_128451_("w"), q.m_128451_("d"), q.m_128441_("key") ? q.m_128461_("key") : null,
                            q.m_128451_("street"));
                    p.built = q.m_128471_("built");
                    p.roadBuilt = q.m_128471_("roadBuilt");
                    plan.plots.add(p);
                }
                // Plans are keyed by centerKey of their saved centre.
                PLANS.put(VillageFaction.centerKey(plan.center), plan);
            }
            return new Store();
        }
    }
}
