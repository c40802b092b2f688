package com.example.villagerecruits.structures;

import com.example.villagerecruits.faction.VillageFaction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

/** Building slots on two rings around a village centre, for villages without a city plan; by faction. */
public final class VillageSlots {

    private VillageSlots() {
    }

    /** Ring radius and slot count; slots sit between the axes, clear of the starting crossroad. */
    private static final int[][] RINGS = {{24, 8}, {44, 12}};
    /**
     * The footprint is 15 × 15, from -7 to +7 around the slot.
     */
    private static final int HALF = 7; // half a slot's footprint

    private static final class Slots {
        final Set<Long> centers = new HashSet<>();
        final List<BlockPos> free = new ArrayList<>();
    }

    private static final Map<String, Slots> BY_FACTION = new HashMap<>();

    /** Lays out the centre's slots once; slots in unloaded chunks wait in VillageSlotQueue. Re-checks free slots. */
    public static void generateSlots(ServerLevel level, String factionId, BlockPos center) {
        if (factionId == null || center == null) return;
        Slots s = BY_FACTION.computeIfAbsent(factionId, k -> new Slots());
        // Free slots whose ground has become unfit are dropped, but only where loaded; slots in
        // unloaded chunks are kept unchecked.
        s.free.removeIf(p -> loaded(level, p) && !valid(level, p));
        // A centre is laid out only once; later calls for it just re-check the free slots.
        if (!s.centers.add(VillageFaction.centerKey(center))) return;
        for (int[] ring : RINGS) {
            for (int i = 0; i < ring[1]; i++) {
                double a = Math.PI * 2 * (i + 0.5) / ring[1];
                // The y offset is 0 here; offer stores its own height.
                offer(level, factionId, center.m_7918_((int) Math.round(Math.cos(a) * ring[0]), 0,
                        (int) Math.round(Math.sin(a) * ring[0])));
            }
        }
    }

    /** Adds a candidate as a free slot if its ground is fit; unloaded ones are queued until their chunks load. */
    static void offer(ServerLevel level, String factionId, BlockPos p) {
        if (!loaded(level, p)) {
            VillageSlotQueue.PENDING.add(new VillageSlotQueue.Pending(factionId, p));
        } else if (valid(level, p)) {
            // The slot is stored one block above the surface, whatever y the candidate had.
            BY_FACTION.computeIfAbsent(factionId, k -> new Slots()).free.add(
                    new BlockPos(p.m_123341_(), RoadGround.surfaceYNoTrees(level, p.m_123341_(), p.m_123343_()) + 1, p.m_123343_()));
        }
    }

    /** True when the chunks under the slot's whole footprint are loaded, so its ground can be judged. */
    private static boolean loaded(ServerLevel level, BlockPos p) {
        // The nine points at -7, 0 and +7 cover every chunk the footprint can touch, since 15
        // blocks fit within two chunks per axis.
        for (int dx = -HALF; dx <= HALF; dx += HALF) {
            for (int dz = -HALF; dz <= HALF; dz += HALF) {
                // + binds before >>, so this is (coordinate + offset) >> 4, which floors correctly
                // for negatives too.
                if (!level.m_7232_(p.m_123341_() + dx >> 4, p.m_123343_() + dz >> 4)) return false;
            }
        }
        return true;
    }

    /** Natural dry ground (no building yet) under the centre and corners, outside village works. */
    private static boolean valid(ServerLevel level, BlockPos p) {
        for (int[] d : new int[][]{{0, 0}, {-HALF, -HALF}, {HALF, -HALF}, {-HALF, HALF}, {HALF, HALF}}) {
            int x = p.m_123341_() + d[0], z = p.m_123343_() + d[1];
            // A water height of Integer.MIN_VALUE means no water at the point.
            if (!level.m_7232_(x >> 4, z >> 4) || RoadGround.waterSurfaceY(level, x, z) != Integer.MIN_VALUE
                    || !RoadGround.surfaceIsNatural(level, x, z)
                    || VillageFireProtection.isInWorksFootprint(level, new BlockPos(x, RoadGround.surfaceYNoTrees(level, x, z), z))) {
                return false;
            }
        }
        return true;
    }

    /** The nearest free slot of the faction (inner ring first), or null. */
    public static BlockPos getFreeSlot(String factionId) {
        Slots s = BY_FACTION.get(factionId);
        // The first slot in insertion order is returned. Inner-ring slots are offered first, but
        // candidates that load late are appended at the end.
        return s == null || s.free.isEmpty() ? null : s.free.get(0);
    }

    public static void markUsed(String factionId, BlockPos slot) {
        Slots s = BY_FACTION.computeIfAbsent(factionId, k -> new Slots());
        // Slots are matched by x and z only, so a caller's y need not equal the stored surface
        // height.
        s.free.removeIf(p -> p.m_123341_() == slot.m_123341_() && p.m_123343_() == slot.m_123343_());
    }

    /** Conquest: slots (free and queued) within radius of the centre pass to the new owner. */
    public static void transferSlotsNearCenter(ServerLevel level, String oldOwner, String newOwner, BlockPos center, int radius) {
        Slots from = BY_FACTION.get(oldOwner);
        if (from == null || newOwner == null || center == null) return;
        Slots to = BY_FACTION.computeIfAbsent(newOwner, k -> new Slots());
        // long keeps radius² from overflowing int.
        long r2 = (long) radius * radius;
        // Adding to an ArrayList always returns true, so every near slot is removed from the old
        // owner and moved to the new one.
        from.free.removeIf(p -> near(p, center, r2) && to.free.add(p));
        if (from.centers.remove(VillageFaction.centerKey(center))) to.centers.add(VillageFaction.centerKey(center));
        for (VillageSlotQueue.Pending q : VillageSlotQueue.PENDING) {
            // Queued candidates near the centre change owner too, so they reach the new owner when
            // offered.
            if (oldOwner.equals(q.factionId) && near(q.pos, center, r2)) q.factionId = newOwner;
        }
    }

    private static boolean near(BlockPos p, BlockPos c, long r2) {
        long dx = p.m_123341_() - c.m_123341_(), dz = p.m_123343_() - c.m_123343_();
        return dx * dx + dz * dz <= r2;
    }

    public static void reset() {
        BY_FACTION.clear();
    }
}
