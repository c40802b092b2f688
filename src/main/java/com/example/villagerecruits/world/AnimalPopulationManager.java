/*
 * Every 200 game ticks, groups living, loose animals by chunk and kills the surplus above the
 * configured hard cap in crowded chunks that lie in a village safe zone. Collection and culling
 * happen in the same call with no state kept between passes, so each pass starts fresh from the
 * current entities.
 */
package com.example.villagerecruits.world;

import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.events.MobSpawnProtection;
import com.example.villagerecruits.structures.production.VillageProductionManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.animal.Animal;

/** Culls loose, non-persistent animals (adults first) above the pen hard cap per chunk in village safe zones, a few per pass. */
public final class AnimalPopulationManager {

    private static final long INTERVAL_TICKS = 200L;
    /** Most animals culled per pass. */
    private static final int CULL_PER_PASS = 12;

    private AnimalPopulationManager() {
    }

    public static void tick(ServerLevel level) {
        // Runs only when game time is a multiple of 200, so once every 10 seconds at the normal 20
        // ticks per second.
        if (level.m_46467_() % INTERVAL_TICKS != 0L) {
            return;
        }
        int cap = VRConfig.COMMON.ANIMAL_HARD_CAP.get();
        Map<Long, List<Animal>> byChunk = new HashMap<>();
        for (Entity e : level.m_142646_().m_142273_()) {
            if (e instanceof Animal a && a.m_6084_() && !a.m_213877_() && !a.m_21532_()
                    && !VillageProductionManager.isPennedAnimal(a)) {
                // Chunk X goes in the high 32 bits and chunk Z in the low 32; the mask stops a
                // negative Z from sign-extending over X (block z -5 gives chunk -1, kept as
                // 0xFFFFFFFF).
                long key = ((long) (a.m_146903_() >> 4) << 32) | ((a.m_146907_() >> 4) & 0xFFFFFFFFL);
                byChunk.computeIfAbsent(key, k -> new ArrayList<>()).add(a);
            }
        }
        int budget = CULL_PER_PASS;
        for (Map.Entry<Long, List<Animal>> en : byChunk.entrySet()) {
            List<Animal> crowd = en.getValue();
            long key = en.getKey();
            if (crowd.size() <= cap
                    || !MobSpawnProtection.isInSafeZone(level, (key >> 32) * 16 + 8, (int) key * 16 + 8)) {
                continue;
            }
            // Animals whose m_6162_ is false sort ahead of those where it is true, so they are
            // culled first.
            crowd.sort((a, b) -> Boolean.compare(a.m_6162_(), b.m_6162_()));
            for (int i = 0; i < crowd.size() - cap; i++) {
                // The budget is shared by all chunks in the pass; once 12 are culled the pass
                // ends, and the chunks left over, in HashMap order, wait for the next pass.
                if (budget-- <= 0) {
                    return;
                }
                // Kills the first size minus cap animals: 15 in a chunk with cap 10 loses 5.
                crowd.get(i).m_6074_();
            }
        }
    }
}
