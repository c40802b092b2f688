package com.example.villagerecruits.economy;

import com.example.villagerecruits.faction.VillageFaction;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.registries.ForgeRegistries;

/** Beds per village centre: the villagers an unloaded village can grow to (VillagePopulationLedger). */
public final class PopulationCap {

    private PopulationCap() {
    }

    /** Horizontal reach and height window of the bed scan around a centre. */
    private static final int RADIUS = 48, BELOW = 12, ABOVE = 20;

    private static final Map<Long, Integer> BEDS = new HashMap<>();
    /** Game time of each centre's last trusted scan (it already counted what stands now). */
    private static final Map<Long, Long> SCANNED_AT = new HashMap<>();

    /** Counts the beds around the centre. A partial scan (some chunks unloaded) only raises the count. */
    public static void recomputeFromBeds(ServerLevel level, VillageFaction faction, BlockPos center) {
        if (level == null || center == null) return;
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        int halves = 0;
        boolean full = true;
        for (int x = center.m_123341_() - RADIUS; x <= center.m_123341_() + RADIUS; x++) {
            for (int z = center.m_123343_() - RADIUS; z <= center.m_123343_() + RADIUS; z++) {
                if (!level.m_7232_(x >> 4, z >> 4)) {
                    full = false;
                    continue;
                }
                for (int y = center.m_123342_() - BELOW; y <= center.m_123342_() + ABOVE; y++) {
                    if (isBed(level.m_8055_(p.m_122178_(x, y, z)))) halves++;
                }
            }
        }
        long key = VillageFaction.centerKey(center);
        int beds = (halves + 1) / 2; // a bed is two blocks
        Integer old = BEDS.get(key);
        if (full || old == null || beds > old) {
            BEDS.put(key, beds);
            SCANNED_AT.put(key, level.m_46467_());
        }
    }

    /** Credits a new building's beds, unless this tick's scan already counted them. */
    public static void addBedsOffline(ServerLevel level, VillageFaction faction, BlockPos center, int beds) {
        if (level == null || center == null || beds <= 0) return;
        long key = VillageFaction.centerKey(center);
        Long at = SCANNED_AT.get(key);
        if (at != null && at == level.m_46467_()) return;
        BEDS.merge(key, beds, Integer::sum);
    }

    /** Beds known for a centre; 0 when never counted. */
    static int capOf(BlockPos center) {
        return BEDS.getOrDefault(VillageFaction.centerKey(center), 0);
    }

    static void reset() {
        BEDS.clear();
        SCANNED_AT.clear();
    }

    private static boolean isBed(BlockState state) {
        if (state.m_60795_()) return false;
        ResourceLocation id = ForgeRegistries.BLOCKS.getKey(state.m_60734_());
        return id != null && id.m_135815_().endsWith("_bed");
    }
}
