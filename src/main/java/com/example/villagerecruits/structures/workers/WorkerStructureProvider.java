package com.example.villagerecruits.structures.workers;

import com.example.villagerecruits.data.StructureEditorSaveData;
import com.example.villagerecruits.structures.VillageAutoBuilder;
import com.example.villagerecruits.structures.meta.StructureMetaStore;
import com.example.villagerecruits.structures.production.ProductionStructures;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;

/** Buildings villages build: south-fronted templates turned to face the road; operator-saved keys override built-ins or add houses. */
public final class WorkerStructureProvider {

    private WorkerStructureProvider() {
    }

    public enum Category { HOUSE, WORKSTATION, PRODUCTION }

    public static final class Candidate {
        public final Category category;
        public final String key;

        Candidate(Category category, String key) {
            this.category = category;
            this.key = key;
        }
    }

    /** A structure ready to build: template already rotated, centred on its slot by the builder. */
    public static final class Chosen {
        public final String key;
        public final CompoundTag nbt;
        public final int width, height, depth;
        /** The floor layer (y=0) replaces the ground layer, flush with the road. */
        public final int yOffset = -1;
        /** Clockwise turn of the template in degrees, 0 = unturned (front south): the site rotation production reads. */
        public final int facing;
        /** Surface Y to build on instead of the slot's ground; Integer.MIN_VALUE = none. */
        public int groundOverride = Integer.MIN_VALUE;

        Chosen(String key, CompoundTag nbt, int facing) {
            this.key = key;
            this.nbt = nbt;
            this.facing = facing;
            this.width = nbt.m_128451_("width");
            this.height = nbt.m_128451_("height");
            this.depth = nbt.m_128451_("depth");
        }
    }

    public static final String PREFIX = "vr_worker:";
    public static final String SMALL_HOUSE = PREFIX + "small_house";
    public static final String LARGE_HOUSE = PREFIX + "large_house";
    public static final String WORKSHOP = PREFIX + "workshop";

    private static final List<Candidate> CANDIDATES = new ArrayList<>();
    private static final Map<String, CompoundTag> ROTATED = new ConcurrentHashMap<>();
    /** Front direction by clockwise quarter turns from south (Chosen.facing / 90). */
    public static final Direction[] TURNS = {Direction.SOUTH, Direction.WEST, Direction.NORTH, Direction.EAST};
    private static final String[] CLOCKWISE = {"south", "west", "north", "east"};

    static {
        CANDIDATES.add(new Candidate(Category.HOUSE, SMALL_HOUSE));
        CANDIDATES.add(new Candidate(Category.HOUSE, LARGE_HOUSE));
        CANDIDATES.add(new Candidate(Category.WORKSTATION, WORKSHOP));
        for (String k : new String[]{"lumber_camp", "mine_entrance", "sheep_pen", "wheat_farm", "cow_pen", "forge"}) {
            CANDIDATES.add(new Candidate(Category.PRODUCTION, ProductionStructures.PREFIX + k));
        }
    }

    /** Operator-saved templates by key (front south), saved with the world by StructureEditorSaveData. */
    public static final Map<String, CompoundTag> SAVED = new LinkedHashMap<>();

    public static void reset() { SAVED.clear(); ROTATED.clear(); }

    /** Saves (nbt null: deletes) the world's template of key; the next build of key uses it. False if there was none to delete. */
    public static boolean save(ServerLevel level, String key, CompoundTag nbt) {
        StructureEditorSaveData data = StructureEditorSaveData.get(level);
        if (nbt != null) SAVED.put(key, nbt);
        else if (SAVED.remove(key) == null) return false;
        ROTATED.clear();
        VillageBuilderManager.MATERIALS_CACHE.clear();
        VillageAutoBuilder.reset();   // drops the structures resolved for waiting plots
        StructureMetaStore.recheck(key);
        data.m_77762_();
        return true;
    }

    /** Everything a village may build here (the same in every biome), saved new structures as houses. */
    public static List<Candidate> candidates(ServerLevel level, BlockPos pos) {
        List<Candidate> all = new ArrayList<>(CANDIDATES);
        for (String k : SAVED.keySet()) if (all.stream().noneMatch(c -> c.key.equals(k))) all.add(new Candidate(Category.HOUSE, k));
        return all;
    }

    /** A random house or workstation facing south, for a slot without a road. */
    public static Chosen choose(ServerLevel level, BlockPos slot) {
        List<Candidate> pool = new ArrayList<>();
        for (Candidate c : candidates(level, slot)) if (c.category != Category.PRODUCTION) pool.add(c);
        return resolveForRoad(level, slot, pool.get(level.f_46441_.m_188503_(pool.size())).key, Direction.SOUTH);
    }

    /** The structure turned so its front faces roadDir; null for an unknown key. */
    public static Chosen resolveForRoad(ServerLevel level, BlockPos pos, String structureKey, Direction roadDir) {
        CompoundTag base = template(structureKey);
        if (base == null) return null;
        int turns = 0; // clockwise quarter turns from south
        for (int i = 0; i < 4; i++) if (TURNS[i] == roadDir) turns = i;
        final int t = turns;
        CompoundTag nbt = t == 0 ? base : ROTATED.computeIfAbsent(structureKey + "|" + t, k -> rotate(base, t));
        return new Chosen(structureKey, nbt, t * 90);
    }

    /** Columns (CityRoadPlanner.colKey) of the building's own path blocks. */
    public static Set<Long> roadBlockColumns(BlockPos anchor, Chosen chosen) {
        Set<Long> out = new HashSet<>();
        for (BlockPos p : columns(anchor, chosen, b -> b.equals("minecraft:dirt_path"))) {
            out.add(((long) p.m_123341_() << 32) ^ (p.m_123343_() & 0xFFFFFFFFL));
        }
        return out;
    }

    /** Columns of the building's entries: doors and gates. */
    public static List<BlockPos> connectionColumns(BlockPos anchor, Chosen chosen) {
        return columns(anchor, chosen, b -> b.endsWith("_door") || b.endsWith("_fence_gate"));
    }

    public static List<BlockPos> stairColumns(BlockPos anchor, Chosen chosen) {
        return columns(anchor, chosen, b -> b.endsWith("_stairs"));
    }

    /** World positions of matching template cells for a build centred on anchor (see VillageBuilderManager). */
    private static List<BlockPos> columns(BlockPos anchor, Chosen chosen, Predicate<String> match) {
        List<BlockPos> out = new ArrayList<>();
        if (anchor == null || chosen == null || chosen.nbt == null) return out;
        ListTag blocks = chosen.nbt.m_128437_("blocks", 10);
        for (int i = 0; i < blocks.size(); i++) {
            CompoundTag b = blocks.m_128728_(i);
            if (!match.test(b.m_128461_("block"))) continue;
            out.add(new BlockPos(anchor.m_123341_() - chosen.width / 2 + b.m_128451_("x"),
                    anchor.m_123342_() + b.m_128451_("y"),
                    anchor.m_123343_() - (chosen.depth - 1) / 2 + b.m_128451_("z")));
        }
        return out;
    }

    private static final Map<String, CompoundTag> OWN = new ConcurrentHashMap<>();

    private static CompoundTag template(String key) {
        if (key == null) return null;
        if (SAVED.containsKey(key)) return SAVED.get(key);
        if (key.startsWith(ProductionStructures.PREFIX)) return ProductionStructures.nbt(key);
        return OWN.computeIfAbsent(key, k -> switch (k) {
            case SMALL_HOUSE -> house("small_house", 7, 1);
            case LARGE_HOUSE -> house("large_house", 9, 2);
            case WORKSHOP -> workshop();
            default -> null;
        });
    }

    /** A copy turned clockwise by quarter turns: cells, size and the facing/axis of block states. */
    private static CompoundTag rotate(CompoundTag src, int turns) {
        int w = src.m_128451_("width"), d = src.m_128451_("depth");
        boolean odd = turns % 2 == 1;
        ProductionStructures.Builder out = new ProductionStructures.Builder(src.m_128461_("name"), odd ? d : w,
                src.m_128451_("height"), odd ? w : d);
        ListTag in = src.m_128437_("blocks", 10);
        for (int i = 0; i < in.size(); i++) {
            CompoundTag b = in.m_128728_(i);
            int[] xz = turn(b.m_128451_("x"), b.m_128451_("z"), w, d, turns);
            CompoundTag state = b.m_128469_("state");
            CompoundTag props = state.m_128469_("Properties");
            List<String> np = new ArrayList<>();
            for (String k : props.m_128431_()) {
                String v = props.m_128461_(k);
                if (k.equals("facing")) {
                    for (int c = 0; c < 4; c++) if (CLOCKWISE[c].equals(v)) { v = CLOCKWISE[(c + turns) % 4]; break; }
                } else if (k.equals("axis") && odd && !v.equals("y")) {
                    v = v.equals("x") ? "z" : "x";
                }
                np.add(k);
                np.add(v);
            }
            out.put(xz[0], b.m_128451_("y"), xz[1], b.m_128461_("block"), np.toArray(new String[0]));
        }
        return out.build();
    }

    /** Cell (x, z) of a w x d template after clockwise quarter turns: {x, z, width, depth}. */
    public static int[] turn(int x, int z, int w, int d, int turns) {
        for (int t = 0; t < turns; t++) { // (x, z) -> (depth-1-z, x)
            int nx = d - 1 - z;
            z = x;
            x = nx;
            int tmp = w; w = d; d = tmp;
        }
        return new int[]{x, z, w, d};
    }

    /** Square plank house, cobblestone floor, door in the middle of the south wall, rows of two beds. */
    private static CompoundTag house(String name, int s, int bedRows) {
        ProductionStructures.Builder t = new ProductionStructures.Builder(name, s, 5, s);
        int m = s / 2;
        t.floor("minecraft:cobblestone");
        wall(t, s, 0, 0, s - 1, 0);
        wall(t, s, 0, s - 1, s - 1, s - 1);
        wall(t, s, 0, 1, 0, s - 2);
        wall(t, s, s - 1, 1, s - 1, s - 2);
        roof(t, s, s);
        t.put(m, 1, 1, "minecraft:torch");
        for (int r = 0; r < bedRows; r++) {
            for (int x : new int[]{1, s - 2}) {
                t.put(x, 1, 1 + 2 * r, "minecraft:red_bed", "facing", "north", "part", "head");
                t.put(x, 1, 2 + 2 * r, "minecraft:red_bed", "facing", "north", "part", "foot");
            }
        }
        return t.build();
    }

    /** Open roofed shed on stripped-log posts (road work spares them) with villager workstations at the back. */
    private static CompoundTag workshop() {
        ProductionStructures.Builder t = new ProductionStructures.Builder("workshop", 9, 5, 7);
        t.floor("minecraft:cobblestone");
        for (int x : new int[]{0, 8}) {
            for (int z : new int[]{0, 6}) for (int y = 1; y <= 3; y++) t.put(x, y, z, "minecraft:stripped_oak_log");
        }
        roof(t, 9, 7);
        t.put(1, 1, 1, "minecraft:smithing_table");
        t.put(3, 1, 1, "minecraft:fletching_table");
        t.put(5, 1, 1, "minecraft:loom", "facing", "south");
        t.put(7, 1, 1, "minecraft:stonecutter", "facing", "south");
        t.put(4, 1, 3, "minecraft:torch");
        return t.build();
    }

    /** Plank wall of a house of size s from (x0, z0) to (x1, z1); the door mid south wall, a pane mid each other. */
    private static void wall(ProductionStructures.Builder t, int s, int x0, int z0, int x1, int z1) {
        int m = s / 2;
        for (int x = x0; x <= x1; x++) {
            for (int y = 1; y <= 3; y++) {
                for (int z = z0; z <= z1; z++) {
                    if (x == m && z == s - 1 && y < 3) {
                        t.put(x, y, z, "minecraft:oak_door", "facing", "north", "half", y == 1 ? "lower" : "upper");
                    } else {
                        t.put(x, y, z, y == 2 && (x == m || z == m) ? "minecraft:glass_pane" : "minecraft:oak_planks");
                    }
                }
            }
        }
    }

    /** Spruce roof at y=4 (oak planks over air read as a road bridge). */
    private static void roof(ProductionStructures.Builder t, int w, int d) {
        for (int x = 0; x < w; x++) for (int z = 0; z < d; z++) t.put(x, 4, z, "minecraft:spruce_planks");
    }
}
