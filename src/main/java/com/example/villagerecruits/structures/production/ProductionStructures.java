package com.example.villagerecruits.structures.production;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

/**
 * Blueprints for the production buildings, generated in code as structure NBT
 * compounds and looked up by keys with the {@code vr_production:} prefix.
 */
public final class ProductionStructures {

    private ProductionStructures() {
    }

    public static final String PREFIX = "vr_production:";

    private static final ConcurrentMap<String, CompoundTag> CACHE
            = new ConcurrentHashMap<>();

    public static CompoundTag nbt(String key) {
        if (key == null || !key.startsWith(PREFIX)) {
            return null;
        }
        return CACHE.computeIfAbsent(key, k -> switch (k) {
            case "vr_production:lumber_camp" -> lumberCamp();
            case "vr_production:mine_entrance" -> mineEntrance();
            case "vr_production:sheep_pen" -> sheepPen();
            case "vr_production:wheat_farm" -> wheatFarm();
            case "vr_production:cow_pen" -> cowPen();
            case "vr_production:forge" -> forge();
            default -> null;
        });
    }

    /** Tiny builder that records placed blocks into a structure NBT compound. */
    public static final class Builder {
        final String name;
        final int w, h, d;
        final ListTag blocks = new ListTag();

        public Builder(String name, int w, int h, int d) {
            this.name = name;
            this.w = w;
            this.h = h;
            this.d = d;
        }

        /** Places a block at (x,y,z) with zero or more state properties. */
        public void put(int x, int y, int z, String block, String... props) {
            CompoundTag state = new CompoundTag();
            state.m_128359_("Name", block);
            if (props.length > 0) {
                CompoundTag p = new CompoundTag();
                for (int i = 0; i + 1 < props.length; i += 2) {
                    p.m_128359_(props[i], props[i + 1]);
                }
                state.m_128365_("Properties", p);
            }
            CompoundTag b = new CompoundTag();
            b.m_128405_("x", x);
            b.m_128405_("y", y);
            b.m_128405_("z", z);
            b.m_128359_("block", block);
            b.m_128365_("state", state);
            blocks.add(b);
        }

        /** Fills the whole underside of the base (y=0) with one ground block. */
        public void floor(String block) {
            for (int x = 0; x < w; x++) {
                for (int z = 0; z < d; z++) {
                    put(x, 0, z, block);
                }
            }
        }

        /** A perimeter fence ring at y=1 with a south-facing gate centred in the front. */
        void fencePerimeterWithSouthGate(String fence, String gate) {
            int gateX = w / 2;
            for (int x = 0; x < w; x++) {
                put(x, 1, 0, fence); // north
                if (x == gateX) {
                    put(x, 1, d - 1, gate, "facing", "south");
                } else {
                    put(x, 1, d - 1, fence);
                }
            }
            for (int z = 1; z < d - 1; z++) {
                put(0, 1, z, fence); // west
                put(w - 1, 1, z, fence); // east
            }
        }

        /** Drops a small "materials drop-off" (chest + torch) in a corner of the pen. */
        void depositCorner(String planks, String fence) {
            put(1, 1, 1, "minecraft:chest", "facing", "south");
            put(2, 1, 1, "minecraft:torch");
            // A one-post awning over the drop-off.
            put(2, 1, 2, fence);
            put(2, 2, 2, fence);
            for (int x = 0; x <= 2; x++) {
                for (int z = 0; z <= 2; z++) {
                    put(x, 3, z, planks);
                }
            }
        }

        public CompoundTag build() {
            CompoundTag root = new CompoundTag();
            root.m_128359_("name", name);
            root.m_128405_("width", w);
            root.m_128405_("height", h);
            root.m_128405_("depth", d);
            root.m_128359_("facing", "south");
            root.m_128365_("blocks", blocks);
            root.m_128365_("entities", new ListTag());
            return root;
        }
    }

    // ---- Dirt apron ----
    //
    // Wraps a blueprint in a one-block ring of dirt at y=0: every existing block shifts
    // one block inward on x and z, and the footprint grows by two in each direction.

    private static CompoundTag withDirtApron(CompoundTag nbt) {
        int w = nbt.m_128451_("width");
        int d = nbt.m_128451_("depth");
        ListTag blocks = nbt.m_128437_("blocks", 10);
        for (int i = 0; i < blocks.size(); i++) {
            CompoundTag b = blocks.m_128728_(i);
            b.m_128405_("x", b.m_128451_("x") + 1);
            b.m_128405_("z", b.m_128451_("z") + 1);
        }
        int nw = w + 2;
        int nd = d + 2;
        for (int x = 0; x < nw; x++) {
            for (int z = 0; z < nd; z++) {
                if (x != 0 && x != nw - 1 && z != 0 && z != nd - 1) {
                    continue;
                }
                CompoundTag state = new CompoundTag();
                state.m_128359_("Name", "minecraft:dirt");
                CompoundTag b = new CompoundTag();
                b.m_128405_("x", x);
                b.m_128405_("y", 0);
                b.m_128405_("z", z);
                b.m_128359_("block", "minecraft:dirt");
                b.m_128365_("state", state);
                blocks.add(b);
            }
        }
        nbt.m_128405_("width", nw);
        nbt.m_128405_("depth", nd);
        return nbt;
    }

    // ---- Lumber camp: grass floor, fenced clearing, drop-off, saplings ----
    private static CompoundTag lumberCamp() {
        Builder b = new Builder("lumber_camp", 13, 10, 13);
        b.floor("minecraft:grass_block");
        b.fencePerimeterWithSouthGate("minecraft:oak_fence", "minecraft:oak_fence_gate");
        b.depositCorner("minecraft:oak_planks", "minecraft:oak_fence");
        // A 3x3 grid of oak saplings.
        for (int x = 4; x <= 10; x += 3) {
            for (int z = 4; z <= 10; z += 3) {
                b.put(x, 1, z, "minecraft:oak_sapling");
            }
        }
        return withDirtApron(b.build());
    }

    // ---- Mine entrance: cobblestone shell with an open shaft mouth + supply chest ----
    private static CompoundTag mineEntrance() {
        Builder b = new Builder("mine_entrance", 7, 5, 7);
        // Cobblestone floor, leaving a two-block shaft mouth open.
        for (int x = 0; x < 7; x++) {
            for (int z = 0; z < 7; z++) {
                boolean shaftMouth = (x == 3) && (z == 2 || z == 3);
                if (!shaftMouth) {
                    b.put(x, 0, z, "minecraft:cobblestone");
                }
            }
        }
        // Stone walls forming a cave mouth at the south entrance (z=6).
        for (int y = 1; y <= 3; y++) {
            for (int x = 0; x < 7; x++) {
                b.put(x, y, 0, "minecraft:cobblestone");
                boolean doorway = (x == 3 || x == 4) && y <= 2;
                if (!doorway) {
                    b.put(x, y, 6, "minecraft:cobblestone");
                }
            }
            for (int z = 1; z < 6; z++) {
                b.put(0, y, z, "minecraft:cobblestone");
                b.put(6, y, z, "minecraft:cobblestone");
            }
        }
        // An oak plank roof cap.
        for (int x = 0; x < 7; x++) {
            for (int z = 0; z < 7; z++) {
                b.put(x, 4, z, "minecraft:oak_planks");
            }
        }
        b.put(1, 1, 1, "minecraft:chest", "facing", "south");
        b.put(5, 1, 1, "minecraft:torch");
        b.put(1, 1, 5, "minecraft:torch");
        return withDirtApron(b.build());
    }

    // ---- Sheep pen: fenced grass pen with a drop-off ----
    private static CompoundTag sheepPen() {
        Builder b = new Builder("sheep_pen", 11, 5, 9);
        b.floor("minecraft:grass_block");
        b.fencePerimeterWithSouthGate("minecraft:oak_fence", "minecraft:oak_fence_gate");
        b.depositCorner("minecraft:oak_planks", "minecraft:oak_fence");
        return withDirtApron(b.build());
    }

    // ---- Wheat farm: fenced grass plot with a drop-off ----
    private static CompoundTag wheatFarm() {
        Builder b = new Builder("wheat_farm", 13, 5, 13);
        b.floor("minecraft:grass_block");
        b.fencePerimeterWithSouthGate("minecraft:oak_fence", "minecraft:oak_fence_gate");
        b.depositCorner("minecraft:oak_planks", "minecraft:oak_fence");
        return withDirtApron(b.build());
    }

    // ---- Cow pen: fenced grass pen with a drop-off ----
    private static CompoundTag cowPen() {
        Builder b = new Builder("cow_pen", 11, 5, 9);
        b.floor("minecraft:grass_block");
        b.fencePerimeterWithSouthGate("minecraft:oak_fence", "minecraft:oak_fence_gate");
        b.depositCorner("minecraft:oak_planks", "minecraft:oak_fence");
        return withDirtApron(b.build());
    }

    // ---- Forge: stone smithy with furnace row and two-wide doorway ----
    private static CompoundTag forge() {
        Builder b = new Builder("forge", 7, 5, 7);
        b.floor("minecraft:stone_bricks");
        // Stone shell with a two-wide doorway in the south wall.
        for (int y = 1; y <= 3; y++) {
            for (int x = 0; x < 7; x++) {
                b.put(x, y, 0, "minecraft:stone_bricks");
                boolean doorway = (x == 3 || x == 4) && y <= 2;
                if (!doorway) {
                    b.put(x, y, 6, "minecraft:stone_bricks");
                }
            }
            for (int z = 1; z < 6; z++) {
                b.put(0, y, z, "minecraft:stone_bricks");
                b.put(6, y, z, "minecraft:stone_bricks");
            }
        }
        // A flat stone brick slab roof.
        for (int x = 0; x < 7; x++) {
            for (int z = 0; z < 7; z++) {
                b.put(x, 4, z, "minecraft:stone_brick_slab", "type", "bottom");
            }
        }
        // Furnace row, chest and torches.
        b.put(2, 1, 1, "minecraft:furnace", "facing", "south");
        b.put(3, 1, 1, "minecraft:furnace", "facing", "south");
        b.put(4, 1, 1, "minecraft:furnace", "facing", "south");
        b.put(1, 1, 1, "minecraft:chest", "facing", "south");
        b.put(5, 1, 1, "minecraft:torch");
        b.put(1, 1, 5, "minecraft:torch");
        return withDirtApron(b.build());
    }
}
