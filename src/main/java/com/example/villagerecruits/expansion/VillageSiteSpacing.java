package com.example.villagerecruits.expansion;

import com.example.villagerecruits.blocks.TowerSpawnerBlockEntity;
import com.example.villagerecruits.claim.VillageClaimIntegration;
import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.data.VillageExpansionData;
import com.example.villagerecruits.data.VillageFactionSaveData;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;

/** Spacing of village sites: existing centres, pending settlements and the grid natural towers spawn on. */
public final class VillageSiteSpacing {

    private VillageSiteSpacing() {}

    /** The vanilla villages structure set (random spread) whose town centres the natural towers replace. */
    private static final int SPACING = 34, SEPARATION = 8, SALT = 10387312;

    /** Grid region -> its one potential tower chunk, for the loaded world's seed. */
    private static final Map<Long, ChunkPos> STARTS = new HashMap<>();

    public static void reset() {
        STARTS.clear();
    }

    /** Least distance from a new tower to another centre (the settlement spacing); 0 turns the check off. */
    public static int naturalMinDistance() {
        return VRConfig.COMMON.EXPANSION_MIN_DISTANCE.get();
    }

    /**
     * The nearest centre closer than minDistance (XZ) to pos: claim and faction centres, plus pending
     * settlements when asked. A centre in pos's own chunk column is the village pos founds, so it is skipped.
     */
    public static BlockPos conflictingCenter(ServerLevel level, BlockPos pos, int minDistance, boolean includePending) {
        List<BlockPos> centers = new ArrayList<>(VillageClaimIntegration.getAllCentersWithFactions(level).keySet());
        for (VillageFaction f : VillageFactionManager.getAllFactions()) {
            centers.addAll(VillageFactionManager.getAllCentersOfFaction(f));
        }
        if (includePending) {
            for (VillageExpansionData.Pending p : VillageExpansionData.get(level).pending) centers.add(p.target);
        }
        long own = VillageFaction.centerKey(pos);
        long best = (long) minDistance * minDistance;
        BlockPos found = null;
        for (BlockPos c : centers) {
            if (c == null || VillageFaction.centerKey(c) == own) continue;
            long dx = c.m_123341_() - pos.m_123341_(), dz = c.m_123343_() - pos.m_123343_();
            if (dx * dx + dz * dz < best) {
                best = dx * dx + dz * dz;
                found = c;
            }
        }
        return found;
    }

    /** Whether a natural tower stands, or may still generate, within minDistance of (x, z). */
    public static boolean naturalTowerNear(ServerLevel level, int x, int z, int minDistance) {
        if (minDistance <= 0 || !VRConfig.COMMON.NATURAL_VILLAGES_ENABLED.get()) return false;
        Set<String> generated = VillageFactionSaveData.get(level).generatedChunks;
        long r2 = (long) minDistance * minDistance;
        for (int rx = region(x - minDistance); rx <= region(x + minDistance); rx++) {
            for (int rz = region(z - minDistance); rz <= region(z + minDistance); rz++) {
                ChunkPos cp = start(level, rx, rz);
                long dx = cp.m_45604_() + 8 - x, dz = cp.m_45605_() + 8 - z;
                // Already founded (or dropped) towers count as centres, not as natural towers.
                if (dx * dx + dz * dz >= r2 || generated.contains(cp.f_45578_ + "," + cp.f_45579_)) continue;
                LevelChunk chunk = level.m_7726_().m_7131_(cp.f_45578_, cp.f_45579_);
                if (chunk == null || chunk.m_62954_().values().stream()
                        .anyMatch(be -> be instanceof TowerSpawnerBlockEntity)) return true;
            }
        }
        return false;
    }

    /** Whether a natural tower can start in this chunk: a grid test only, nothing is loaded or scanned. */
    public static boolean isPotentialTowerChunk(ServerLevel level, int chunkX, int chunkZ) {
        return start(level, Math.floorDiv(chunkX, SPACING), Math.floorDiv(chunkZ, SPACING))
                .equals(new ChunkPos(chunkX, chunkZ));
    }

    private static int region(int blockX) {
        return Math.floorDiv(blockX >> 4, SPACING);
    }

    /** The region's start chunk: an offset below SPACING - SEPARATION per axis, seeded by world seed, region and salt. */
    private static ChunkPos start(ServerLevel level, int rx, int rz) {
        return STARTS.computeIfAbsent(((long) rx << 32) | (rz & 0xFFFFFFFFL), k -> {
            Random r = new Random(rx * 341873128712L + rz * 132897987541L + level.m_7328_() + SALT);
            int spread = SPACING - SEPARATION;
            return new ChunkPos(rx * SPACING + r.nextInt(spread), rz * SPACING + r.nextInt(spread));
        });
    }
}
