package com.example.villagerecruits.world;

import com.example.villagerecruits.ModBlocks;
import com.example.villagerecruits.blocks.TowerSpawnerBlockEntity;
import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.expansion.VillageSiteSpacing;

import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraftforge.event.level.ChunkEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Activates tower spawners in loaded overworld chunks without waiting for a player.
 * Chunk load only queues candidate chunks; {@link #tick} drains a budgeted number of
 * activations per tick against the real level.
 * <p>
 * In {@code BOOTSTRAP} mode the activated village center is also held loaded for a
 * while so the village can start building with no player present.
 */
@Mod.EventBusSubscriber(modid = "village_recruits")
public final class RemoteTowerActivation {

    public enum Mode {
        /** Never activate towers remotely. */
        OFF,
        /** Activate the spawner without holding the village loaded. */
        STRUCTURE_ONLY,
        /** Activate the spawner and hold the village center loaded for a bootstrap window. */
        BOOTSTRAP
    }

    private static final Set<ChunkPos> QUEUE = new LinkedHashSet<>();

    private RemoteTowerActivation() {
    }

    public static void reset() {
        QUEUE.clear();
    }

    @SubscribeEvent
    public static void onChunkLoad(ChunkEvent.Load event) {
        if (mode() == Mode.OFF) {
            return;
        }
        if (!naturalVillagesEnabled()) {
            return;
        }
        if (!(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        if (level.m_46472_() != Level.f_46428_) {
            return; // overworld only
        }
        if (!(event.getChunk() instanceof LevelChunk chunk)) {
            return;
        }
        ChunkPos cp = chunk.m_7697_();
        // Cheap position test only — no section walks on chunk load.
        if (!VillageSiteSpacing.isPotentialTowerChunk(level, cp.f_45578_, cp.f_45579_)) {
            return;
        }
        int limit = VRConfig.COMMON.REMOTE_TOWER_QUEUE_LIMIT.get();
        if (QUEUE.size() >= limit) {
            return; // queue full
        }
        QUEUE.add(cp);
    }

    public static void tick(ServerLevel level) {
        Mode mode = mode();
        if (mode == Mode.OFF || !naturalVillagesEnabled()) {
            if (!QUEUE.isEmpty()) {
                QUEUE.clear();
            }
            return;
        }
        if (QUEUE.isEmpty()) {
            return;
        }
        int budget = VRConfig.COMMON.REMOTE_TOWER_MAX_PER_TICK.get();
        long bootstrapTicks = VRConfig.COMMON.REMOTE_TOWER_BOOTSTRAP_TICKS.get();

        var it = QUEUE.iterator();
        while (budget > 0 && it.hasNext()) {
            ChunkPos cp = it.next();
            // Null if not loaded — never force-load from an activation loop.
            LevelChunk chunk = level.m_7726_().m_7131_(cp.f_45578_, cp.f_45579_);
            if (chunk == null) {
                it.remove();
                continue; // unloaded before we got to it
            }
            BlockPos spawner = findSpawner(chunk);
            if (spawner == null) {
                it.remove(); // no spawner left in this chunk
                continue;
            }
            // Throttle the bootstrap path, which holds chunks loaded; the structure-only
            // activation is not throttled.
            if (mode == Mode.BOOTSTRAP
                    && !OfflineActionThrottle.canStart(level, OfflineActionThrottle.Kind.WORLD, spawner)) {
                break; // defer the rest
            }
            it.remove();
            budget--;
            BlockEntity be = chunk.m_7702_(spawner);
            if (!(be instanceof TowerSpawnerBlockEntity spawnerBe)) {
                continue;
            }
            BlockPos center = TowerSpawnerBlockEntity.activate(level, spawner, spawnerBe);
            if (center == null || mode != Mode.BOOTSTRAP) {
                continue;
            }
            // Expiring hold so the village center stays loaded while it bootstraps.
            VillageChunkLoader.hold(level, center, bootstrapTicks, "tower_bootstrap");
            OfflineActionThrottle.noteStarted(level, OfflineActionThrottle.Kind.WORLD, center);
        }
    }

    private static BlockPos findSpawner(LevelChunk chunk) {
        var cursor = new BlockPos.MutableBlockPos();
        int baseX = chunk.m_7697_().m_45604_();
        int baseZ = chunk.m_7697_().m_45605_();
        for (int secIdx = 0; secIdx < chunk.m_151559_(); secIdx++) {
            var section = chunk.m_183278_(secIdx);
            if (section == null || section.m_188008_()) {
                continue;
            }
            if (!section.m_63002_(s -> s.m_60734_() == ModBlocks.TOWER_SPAWNER.get())) {
                continue;
            }
            int secBottom = chunk.m_151568_(secIdx) << 4;
            for (int y = 0; y < 16; y++) {
                for (int x = 0; x < 16; x++) {
                    for (int z = 0; z < 16; z++) {
                        if (section.m_62982_(x, y, z).m_60734_() == ModBlocks.TOWER_SPAWNER.get()) {
                            cursor.m_122178_(baseX + x, secBottom + y, baseZ + z);
                            return cursor.m_7949_();
                        }
                    }
                }
            }
        }
        return null;
    }

    private static Mode mode() {
        return VRConfig.COMMON.REMOTE_TOWER_MODE.get();
    }

    private static boolean naturalVillagesEnabled() {
        return VRConfig.COMMON.NATURAL_VILLAGES_ENABLED.get();
    }
}
