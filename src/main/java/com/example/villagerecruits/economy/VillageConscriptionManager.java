/*
 * Converts villagers into recruits on a timer driven by the server tick. onServerTick checks the
 * phase, the config and a static tick counter, then passes each level from m_129785_ to
 * processLevel. processLevel keeps only AI village factions, gets their centers from the claim
 * integration and compares each center's recruit count with the configured minimum. Centers that
 * fail the m_143340_ check go to conscriptOffline, which only drafts through the population
 * ledger. All other centers go to conscriptAtCenter, which collects villagers in the box from
 * boxAround and replaces each one through conscript.
 */
package com.example.villagerecruits.economy;

import com.example.villagerecruits.claim.VillageClaimIntegration;
import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.example.villagerecruits.network.VRQueries;
import com.talhanation.recruits.entities.AbstractRecruitEntity;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.ForgeEventFactory;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Automatic conscription. Every {@link #INTERVAL} ticks it walks each AI village center and,
 * when the resident recruit count is below {@code CONSCRIPTION_MIN_RECRUITS}, converts idle adult
 * villagers into basic recruits, always leaving {@code CONSCRIPTION_KEEP_VILLAGERS} behind.
 * Centers in unloaded chunks draft from {@link VillagePopulationLedger} instead, when offline
 * conscription is enabled.
 */
@Mod.EventBusSubscriber(modid = "village_recruits")
public final class VillageConscriptionManager {

    private static final int RADIUS = 48;
    private static final int INTERVAL = 1200;
    private static final ResourceLocation BASIC_RECRUIT =
            ResourceLocation.fromNamespaceAndPath("recruits", "recruit");

    /**
     * Counts only END-phase ticks while conscription is enabled, so turning the option off pauses
     * the interval count instead of resetting it.
     */
    private static int tickCounter = 0;
    private static boolean running = false;

    private VillageConscriptionManager() {
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        if (!VRConfig.COMMON.CONSCRIPTION_ENABLED.get()) return;
        tickCounter++;
        // With INTERVAL at 1200, passes run on counted ticks 1200, 2400, 3600 and so on.
        if (tickCounter % INTERVAL != 0) return;
        // Blocks a nested pass. The finally block clears the flag even if processLevel throws, so
        // one failed pass does not stop later ones.
        if (running) return;
        running = true;
        try {
            for (ServerLevel level : event.getServer().m_129785_()) {
                processLevel(level);
            }
        } finally {
            running = false;
        }
    }

    private static void processLevel(ServerLevel level) {
        int minRecruits = VRConfig.COMMON.CONSCRIPTION_MIN_RECRUITS.get();
        for (VillageFaction faction : VillageFactionManager.getAllFactions()) {
            if (faction.id == null) continue;
            if (!VillageFactionManager.isAiVillageFaction(faction.id)) continue;
            List<BlockPos> centers = VillageClaimIntegration.getCentersForFaction(level, faction.id);
            if (centers == null || centers.isEmpty()) continue;
            for (BlockPos center : centers) {
                int recruits = VRQueries.countRecruitsAtCenter(level, faction.id, center);
                // Only centers below the minimum go further, so the deficit in both conscription
                // paths is at least 1.
                if (recruits >= minRecruits) continue;

                // Unloaded center: villagers can't be scanned, so draft from the population
                // ledger instead, if offline conscription is enabled.
                if (!level.m_143340_(center)) {
                    if (VRConfig.COMMON.OFFLINE_CONSCRIPTION_ENABLED.get()) {
                        conscriptOffline(level, faction, center, recruits);
                    }
                    continue;
                }
                conscriptAtCenter(level, faction, center, recruits);
            }
        }
    }

    private static void conscriptOffline(ServerLevel level, VillageFaction faction, BlockPos center,
                                         int recruits) {
        int minRecruits = VRConfig.COMMON.CONSCRIPTION_MIN_RECRUITS.get();
        int keepVillagers = VRConfig.COMMON.CONSCRIPTION_KEEP_VILLAGERS.get();
        int pop = VillagePopulationLedger.population(level, faction, center);
        int spare = pop - keepVillagers;
        // A spare count of zero or less means the ledger population is already at or below the
        // number of villagers to keep.
        if (spare <= 0) return;
        // Draft at most the configured fraction of the spare population per pass.
        int perPass = (int) Math.ceil(spare * VRConfig.COMMON.OFFLINE_CONSCRIPTION_FRACTION.get());
        int deficit = minRecruits - recruits;
        // Example: pop 10, keep 4 gives spare 6; a fraction of 0.25 gives perPass ceil(1.5) = 2;
        // min 5 with 1 recruit gives deficit 4; so min(4, 6, 2) = 2 are drafted.
        int toConvert = Math.min(Math.min(deficit, spare), perPass);
        if (toConvert <= 0) return;
        VillagePopulationLedger.draftOffline(level, faction, center, toConvert);
    }

    private static void conscriptAtCenter(ServerLevel level, VillageFaction faction, BlockPos center,
                                          int recruits) {
        int minRecruits = VRConfig.COMMON.CONSCRIPTION_MIN_RECRUITS.get();
        int keepVillagers = VRConfig.COMMON.CONSCRIPTION_KEEP_VILLAGERS.get();

        // Candidates are non-null villagers inside the box that pass m_6084_ and fail m_6162_. If
        // there are no more of them than keepVillagers, nothing is converted.
        List<Villager> villagers = level.m_6443_(Villager.class, boxAround(level, center),
                v -> v != null && v.m_6084_() && !v.m_6162_());
        int spare = villagers.size() - keepVillagers;
        if (spare <= 0) return;
        int deficit = minRecruits - recruits;
        // Example: 7 candidates with keep 3 gives spare 4; min 5 with 2 recruits gives deficit 3;
        // a per-pass limit of 2 caps the result at 2.
        int toConvert = Math.min(Math.min(deficit, spare),
                VRConfig.COMMON.CONSCRIPTION_PER_PASS.get());
        // Villagers are taken in list order. toConvert never exceeds spare, so the size check
        // cannot be the bound that stops the loop.
        for (int i = 0; i < toConvert && i < villagers.size(); i++) {
            conscript(level, villagers.get(i));
        }
    }

    /**
     * Removes {@code villager} and spawns a basic recruit at its position.
     */
    private static void conscript(ServerLevel level, Villager villager) {
        if (villager == null || !villager.m_6084_()) return;
        EntityType<?> type = ForgeRegistries.ENTITY_TYPES.getValue(BASIC_RECRUIT);
        if (type == null) return;
        Entity spawned = type.m_20615_(level);
        // Every check comes before the villager is removed, so a missing registry entry or a
        // spawned entity that is not an AbstractRecruitEntity leaves the villager in place.
        if (!(spawned instanceof AbstractRecruitEntity recruit)) return;

        // The position is read before the villager is discarded and is then reused to place the
        // recruit.
        double x = villager.m_20185_();
        double y = villager.m_20186_();
        double z = villager.m_20189_();
        villager.m_142687_(Entity.RemovalReason.DISCARDED);

        recruit.m_7678_(x, y, z, level.f_46441_.m_188501_() * 360.0f, 0.0f);
        ForgeEventFactory.onFinalizeSpawn(recruit, level,
                level.m_6436_(recruit.m_20183_()), MobSpawnType.EVENT, null, null);
        // Any Throwable from initSpawn is ignored, so the recruit is still passed to m_7967_.
        try {
            recruit.initSpawn();
        } catch (Throwable ignored) {
        }
        level.m_7967_(recruit);
    }

    private static AABB boxAround(ServerLevel level, BlockPos center) {
        // Example: center x 100, z -20 with surfaceY 70 gives a box from 52 to 148 on x, 46 to 94
        // on y, and -68 to 28 on z.
        int surfaceY = level.m_6924_(Heightmap.Types.WORLD_SURFACE, center.m_123341_(), center.m_123343_());
        return new AABB(center.m_123341_() - RADIUS, surfaceY - 24, center.m_123343_() - RADIUS,
                center.m_123341_() + RADIUS, surfaceY + 24, center.m_123343_() + RADIUS);
    }

    /**
     * Empty. Calling it leaves tickCounter and running unchanged.
     */
    public static void reset() {
    }
}
