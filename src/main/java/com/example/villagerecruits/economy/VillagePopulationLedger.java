/*
 * Keeps an in-memory entry per faction centre with its adult villager count, and uses it to
 * simulate centres that are not loaded. tick visits every centre of every faction. Loaded ones are
 * synced: villagers born offline are spawned, drafted counts become recruit entities, adults are
 * recounted and beds are rescanned now and then through PopulationCap. Unloaded ones gain one
 * villager per growth interval until they reach the bed cap. draftOffline moves population into
 * the faction's pendingRecruits, which the next sync consumes, and the summed population feeds
 * each faction's periodic income.
 */
package com.example.villagerecruits.economy;

import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.example.villagerecruits.util.VRSpawn;
import com.talhanation.recruits.entities.AbstractRecruitEntity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.ForgeEventFactory;
import net.minecraftforge.registries.ForgeRegistries;

/** Adult villagers per centre: counted when loaded; offline they grow to their beds or are drafted, played out on reload. */
public final class VillagePopulationLedger {

    private VillagePopulationLedger() {
    }

    private static final int RADIUS = 48;
    /** Ticks between births in an unloaded village below its beds. */
    private static final long GROWTH_TICKS = 6000;
    /** Ticks between bed counts of a loaded centre. */
    private static final long BED_SCAN_TICKS = 6000;
    private static final ResourceLocation VILLAGER = ResourceLocation.fromNamespaceAndPath("minecraft", "villager");
    private static final ResourceLocation RECRUIT = ResourceLocation.fromNamespaceAndPath("recruits", "recruit");

    private static final class Entry {
        int pop;            // adult villagers
        int born;           // born offline, not spawned yet
        long lastGrowth;
        /**
         * Starts far in the past so a centre's first sync always rescans beds; half of MIN_VALUE
         * keeps now minus it from overflowing.
         */
        long lastBedScan = Long.MIN_VALUE / 2;

        /**
         * A new centre's growth clock starts at creation, so an unloaded one waits a full
         * GROWTH_TICKS before its first birth.
         */
        Entry(long now) {
            lastGrowth = now;
        }
    }

    /** By centre key. */
    private static final Map<Long, Entry> LEDGER = new HashMap<>();

    public static void reset() {
        LEDGER.clear();
        PopulationCap.reset();
    }

    /** Villagers counted for a centre (0 before it was ever seen). */
    public static int population(ServerLevel level, VillageFaction faction, BlockPos center) {
        Entry e = center == null ? null : LEDGER.get(VillageFaction.centerKey(center));
        return e == null ? 0 : e.pop;
    }

    /** Drafts villagers of an unloaded centre: they become the faction's pending recruits there. */
    public static void draftOffline(ServerLevel level, VillageFaction faction, BlockPos center, int count) {
        if (faction == null || center == null) return;
        long key = VillageFaction.centerKey(center);
        Entry e = LEDGER.get(key);
        // Never drafts more than the recorded population; an unknown centre or a zero or negative
        // count does nothing.
        int n = e == null ? 0 : Math.min(count, e.pop);
        if (n <= 0) return;
        e.pop -= n;
        // Drafts accumulate per centre key until sync turns them into recruits.
        faction.pendingRecruits.merge(key, n, Integer::sum);
        VillageConstructionSpend.markDirty(level);
    }

    /** Every 5 s: count loaded centres, grow unloaded ones, and once a minute pay the villagers' income. */
    public static void tick(ServerLevel level) {
        long now = level.m_46467_();
        // The first 100 ticks of each 1200; with calls 100 ticks apart, exactly one call per 1200
        // ticks lands in this window.
        boolean payday = now % 1200 < 100;
        int maxPoints = VRConfig.COMMON.MAX_ECONOMY_POINTS.get();
        for (VillageFaction f : VillageFactionManager.getAllFactions()) {
            if (f.id == null) continue;
            int villagers = 0;
            for (BlockPos c : VillageFactionManager.getAllCentersOfFaction(f)) {
                Entry e = LEDGER.computeIfAbsent(VillageFaction.centerKey(c), k -> new Entry(now));
                if (level.m_143340_(c)) {
                    sync(level, f, c, e, now);
                } else if (e.pop >= PopulationCap.capOf(c)) {
                    e.lastGrowth = now;
                } else if (now - e.lastGrowth >= GROWTH_TICKS) {
                    e.pop++;
                    e.born++;
                    e.lastGrowth = now;
                }
                villagers += e.pop;
            }
            // One point per counted villager, clipped at the maximum: 95 points, 12 villagers and
            // a maximum of 100 give 100.
            if (payday && villagers > 0 && f.economyPoints < maxPoints) {
                f.economyPoints = Math.min(maxPoints, f.economyPoints + villagers);
                VillageConstructionSpend.markDirty(level);
            }
        }
    }

    /** Plays out what happened while the centre was unloaded, then recounts it. */
    private static void sync(ServerLevel level, VillageFaction f, BlockPos c, Entry e, long now) {
        // Offline births are spawned first so the recount below can see them.
        for (; e.born > 0; e.born--) spawnNear(level, VILLAGER, c);
        long key = VillageFaction.centerKey(c);
        int drafted = f.pendingRecruits.getOrDefault(key, 0);
        if (drafted > 0) {
            List<Villager> adults = adults(level, c);
            // Each draft replaces an existing adult in place while any are left, the rest spawn
            // near the centre: 3 drafted with 2 adults removes 2 villagers and spawns 3 recruits.
            for (int i = 0; i < drafted; i++) {
                if (i < adults.size()) {
                    Villager v = adults.get(i);
                    v.m_142687_(Entity.RemovalReason.DISCARDED);
                    spawn(level, RECRUIT, v.m_20185_(), v.m_20186_(), v.m_20189_());
                } else {
                    spawnNear(level, RECRUIT, c);
                }
            }
            // Removed once played out so the same draft is not replayed on the next sync.
            f.pendingRecruits.remove(key);
            VillageConstructionSpend.markDirty(level);
        }
        // The live recount replaces the offline estimate, including births and drafts played out
        // above.
        e.pop = adults(level, c).size();
        e.lastGrowth = now;
        // Rescans are throttled per centre because PopulationCap walks a 97 by 97 column area
        // around it.
        if (now - e.lastBedScan >= BED_SCAN_TICKS) {
            e.lastBedScan = now;
            PopulationCap.recomputeFromBeds(level, f, c);
        }
    }

    private static List<Villager> adults(ServerLevel level, BlockPos c) {
        // The box reaches 48 blocks on X and Z and 24 on Y around the centre.
        return level.m_6443_(Villager.class, new AABB(c).m_82377_(RADIUS, 24, RADIUS),
                v -> v != null && v.m_6084_() && !v.m_6162_());
    }

    private static void spawnNear(ServerLevel level, ResourceLocation id, BlockPos c) {
        // A random fraction of 2π gives a random bearing about 4 blocks out; VRSpawn picks the
        // actual spot.
        BlockPos p = VRSpawn.deploySpotAround(level, c, 4.0, level.f_46441_.m_188501_() * Math.PI * 2);
        spawn(level, id, p.m_123341_() + 0.5, p.m_123342_(), p.m_123343_() + 0.5);
    }

    private static void spawn(ServerLevel level, ResourceLocation id, double x, double y, double z) {
        EntityType<?> type = ForgeRegistries.ENTITY_TYPES.getValue(id);
        // An id with no registered type gives no entity and the spawn is skipped.
        Entity e = type == null ? null : type.m_20615_(level);
        if (e == null) return;
        e.m_7678_(x, y, z, level.f_46441_.m_188501_() * 360.0f, 0.0f);
        if (e instanceof Mob mob) {
            ForgeEventFactory.onFinalizeSpawn(mob, level, level.m_6436_(e.m_20183_()), MobSpawnType.EVENT, null, null);
        }
        if (e instanceof AbstractRecruitEntity r) {
            // Recruit setup failures are swallowed so the entity is still added to the level
            // below.
            try {
                r.initSpawn();
            } catch (Throwable ignored) {
            }
        }
        level.m_7967_(e);
    }
}
