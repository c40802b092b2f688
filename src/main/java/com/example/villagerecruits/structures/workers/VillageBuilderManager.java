package com.example.villagerecruits.structures.workers;

import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.data.VillageBuilderSaveData;
import com.example.villagerecruits.economy.PopulationCap;
import com.example.villagerecruits.economy.VillageConstructionSpend;
import com.example.villagerecruits.economy.materials.FamilyBill;
import com.example.villagerecruits.economy.materials.ResourceFamily;
import com.example.villagerecruits.economy.materials.VillageMaterialStock;
import com.example.villagerecruits.events.WorkerCombatEvacuation;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.example.villagerecruits.npcgroups.VillageUnderAttack;
import com.example.villagerecruits.structures.RoadGenScheduler;
import com.example.villagerecruits.structures.RoadGround;
import com.example.villagerecruits.structures.RoadNaturalTag;
import com.example.villagerecruits.structures.RoadPlacer;
import com.example.villagerecruits.structures.RoadScheduler;
import com.example.villagerecruits.structures.TowerFoundation;
import com.example.villagerecruits.structures.VillageSlots;
import com.example.villagerecruits.structures.cityplan.CityPlan;
import com.example.villagerecruits.structures.cityplan.CityPlanManager;
import com.example.villagerecruits.structures.cityplan.CityRoadPlanner;
import com.example.villagerecruits.structures.cityplan.Plot;
import com.example.villagerecruits.structures.cityplan.RoadSegment;
import com.example.villagerecruits.structures.production.ProductionSubtype;
import com.example.villagerecruits.structures.production.VillageProductionManager;
import com.example.villagerecruits.structures.repair.VillageRepairManager;
import com.example.villagerecruits.util.VRSpawn;
import com.example.villagerecruits.util.VRTeleport;
import com.example.villagerecruits.util.VillageWorkAreas;
import com.example.villagerecruits.world.OfflineActionThrottle;
import com.example.villagerecruits.world.VillageChunkLoader;
import com.talhanation.recruits.FactionEvents;
import com.talhanation.recruits.world.RecruitsFaction;
import com.talhanation.workers.entities.BuilderEntity;
import com.talhanation.workers.entities.ai.BuilderWorkGoal;
import com.talhanation.workers.entities.workarea.BuildArea;
import com.talhanation.workers.init.ModEntityTypes;
import com.talhanation.workers.world.BuildBlock;
import com.talhanation.workers.world.BuildBlockParse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.goal.WrappedGoal;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.scores.PlayerTeam;
import net.minecraft.world.scores.Team;
import net.minecraftforge.event.ForgeEventFactory;

/**
 * Village builder: a single global state machine, keyed by the village center.
 *
 * Each village center has one builder. A loaded build becomes a worker job the
 * builder works on; an unloaded build is queued and placed instantly once its
 * chunk is loaded.
 */
@SuppressWarnings("null")
public final class VillageBuilderManager {

    private VillageBuilderManager() {}

    /** New builder's spawn radius around the build center. */
    private static final int BUILDER_SPAWN_RADIUS = 6;
    /** Duration of each chunk hold a build places; refreshed while the build is pending. */
    private static final long INSTANT_HOLD_TICKS = 100;
    /** Ticks after which a queued instant placement whose chunk never loaded is abandoned and refunded. */
    private static final long INSTANT_EXPIRY_TICKS = 1200;
    /** Chunk hold duration for a worker job's slot. */
    private static final long JOB_SLOT_HOLD_TICKS = 100;

    // ==================== In-memory runtime state ====================

    /** Builder entity record per village center (one builder per village). */
    public static final Map<BlockPos, BuilderRecord> BUILDERS = new HashMap<>();

    /** Worker-build jobs per center. */
    public static final Map<BlockPos, WorkerJob> WORKER_JOBS = new HashMap<>();

    /** Instant-placement jobs (offline villages). */
    private static final Map<BlockPos, InstantJob> INSTANT_JOBS = new HashMap<>();

    /**
     * Per-village /vrbuildturbo expiry (center -> gameTime). While set,
     * {@link #turboTick} ticks the village builder extra times per server tick
     * on the village's active BuildArea.
     */
    private static final Map<BlockPos, Long> TURBO = new HashMap<>();

    /** When an active build first found it could not pay its materials
     *  (center -> gameTime). An emergency import is held back until this is
     *  {@link com.example.villagerecruits.config.VRConfig.COMMON#EMERGENCY_IMPORT_STALL_TICKS}
     *  old, so the village's own production gets first claim. */
    private static final Map<BlockPos, Long> MATERIAL_STALL_SINCE = new HashMap<>();

    /** When the owner was last told why a build is waiting
     *  (center -> gameTime), throttling the shortfall hint to once per 30 s. */
    private static final Map<BlockPos, Long> LAST_SHORTFALL_HINT = new HashMap<>();

    /**
     * 600 ticks, that is 30 s at 20 ticks per second.
     */
    private static final long SHORTFALL_HINT_INTERVAL_TICKS = 600;

    /** Reset across a world unload. */
    public static void reset() {
        BUILDERS.clear();
        WORKER_JOBS.clear();
        INSTANT_JOBS.clear();
        TURBO.clear();
        MATERIAL_STALL_SINCE.clear();
        LAST_SHORTFALL_HINT.clear();
        MATERIALS_CACHE.clear();
        WATER_CACHE.clear();
    }

    // ==================== Data classes ====================

    public static final class BuilderRecord {
        /**
         * builderId and deadSinceTick together form the respawn state used by ensureBuilder.
         */
        public UUID builderId;       // null = not yet spawned for this village
        public long deadSinceTick;   // 0 = alive (or just spawned)

        public BuilderRecord() {}

        public BuilderRecord(UUID id, long dead) {
            this.builderId = id;
            this.deadSinceTick = dead;
        }
    }

    public static final class WorkerJob {
        public UUID buildAreaId;
        public final List<ItemStack> pending;
        /** UUID of the builder that last worked this job. On a mismatch (the old builder was
         *  replaced) the worksite's remaining materials are bought again. */
        public UUID builderId;
        /** Origin, template and facing of the worksite, used for the terrain cleanup once the
         *  build is finished. */
        public BlockPos cleanupOrigin;
        public net.minecraft.nbt.CompoundTag cleanupNbt;
        public Direction cleanupFacing;
        public boolean teleportedToArea = false;
        /** Stall detector: the number of remaining blocks at the last check. */
        public int lastRemaining = -1;
        /** Game tick of the last progress (number of remaining blocks decreased). */
        public long lastProgressTick = 0L;
        /** Stall fallback state: 0 = normal, 1 = builder moved to the site, 2 = layer placed instantly, 3 = build completed at once. */
        public int stallStage = 0;

        /** Game tick since which the village has continuously been offline (-1 = not counting /
         *  village online). Only used with BUILDER_RUSH_WHEN_OFFLINE; after the configured grace
         *  period the job is rushed to completion (see {@link #tick}). */
        public long offlineSinceTick = -1L;

        /** Structure key of what is being built, used to register the right production site once the build finishes. */
        public String structureKey;
        /** The slot the build is on. */
        public BlockPos slotPos;
        /** Facing rotation of the chosen structure, for the production registry. */
        public int rotationDeg = -1;
        /** Worksite ground-floor Y (the BuildArea origin's Y), used when registering a production site
         *  if {@link #cleanupOrigin} is null. */
        public int floorY = Integer.MIN_VALUE;

        public WorkerJob(UUID area, List<ItemStack> pending) {
            this.buildAreaId = area;
            this.pending = pending;
        }
    }

    private static final class InstantJob {
        final String factionId;
        final BlockPos slot;
        final WorkerStructureProvider.Chosen chosen;
        final long startTick;
        /** What was charged up front for this build; refunded if the job is abandoned (timeout /
         *  placement in water). */
        final FamilyBill paidBill;
        /** Whether the plot's incomplete roads were already re-laid before placing. */
        boolean roadsPrepared = false;

        InstantJob(String f, BlockPos s, WorkerStructureProvider.Chosen c, long t, FamilyBill paidBill) {
            this.factionId = f; this.slot = s; this.chosen = c; this.startTick = t;
            this.paidBill = paidBill;
        }
    }

    // ==================== Building start ====================

    /**
     * Starts one building for the village owning {@code slot}: a worker job if the slot is
     * loaded, otherwise an instant placement queued until the slot's chunk loads. Materials
     * and build points are paid up front; if the village cannot pay -> NO build.
     */
    public static boolean enactBuild(ServerLevel level, VillageFaction faction,
                                     BlockPos slot, WorkerStructureProvider.Chosen chosen, boolean loaded) {
        // Key the builder state by the VILLAGE CENTER, not the plot slot: several
        // plots belong to one village — keying by slot would create a separate builder for each.
        BlockPos center = ownerCenterOf(faction, slot);
        if (center == null) return false;
        // INSTANT_JOBS and WORKER_JOBS are both keyed by center, so this check is what keeps a
        // village to one build at a time.
        if (hasActiveJob(level, center)) return false; // one build at a time per village
        // Offline rate limit: an unloaded build starts at most once per cooldown.
        if (!loaded && !OfflineActionThrottle.canStart(level, OfflineActionThrottle.Kind.BUILD, slot)) return false;
        // Do not build at all if the footprint lands in water (only measurable when loaded).
        if (loaded && wouldPlaceInWater(level, faction.id, slot, chosen)) return false;
        List<ItemStack> materials = requiredMaterials(level, chosen);
        if (materials == null) return false;
        // Payment comes after every cheap rejection (active job, throttle, water, unknown
        // materials), so a build refused for those reasons charges nothing.
        FamilyBill paidBill = payForMaterials(level, faction, center, materials, false);
        if (paidBill == null) return false;
        if (loaded) {
            startWorkerJob(level, faction, slot, chosen, materials);
        } else {
            // Unloaded site: queue it until the chunk is present ({@link #tick}).
            INSTANT_JOBS.put(center.m_7949_(), new InstantJob(faction.id, slot.m_7949_(), chosen, level.m_46467_(), paidBill));
            VillageChunkLoader.hold(level, slot, INSTANT_HOLD_TICKS,
                    "build: queued instant placement of " + chosen.key + " (VillageBuilderManager, "
                    + faction.id + ")");
            OfflineActionThrottle.noteStarted(level, OfflineActionThrottle.Kind.BUILD, slot);
        }
        markDirty(level);
        return true;
    }

    /**
     * Charges a build's cost: the materials are split into resource families paid from the
     * village's stock plus a build-point cost. Missing families are imported with build points
     * at the configured premium, but only when {@code importNow} is set or the build has been
     * stuck for {@link com.example.villagerecruits.config.VRConfig.COMMON#EMERGENCY_IMPORT_STALL_TICKS}.
     * Returns the bill actually paid so it can be refunded; {@code null} = the village cannot pay yet.
     */
    private static FamilyBill payForMaterials(ServerLevel level, VillageFaction faction, BlockPos center,
                                              List<ItemStack> materials, boolean importNow) {
        boolean materialsOn = VRConfig.COMMON.MATERIALS_ENABLED.get();
        FamilyBill bill = materialsOn ? BuildMaterials.splitBill(materials) : BuildMaterials.legacyBill(materials);
        int moneyCost = bill.freeMoneyCost();
        Map<ResourceFamily, Integer> missing = VillageMaterialStock.shortfall(faction, bill);
        int importCost = 0;
        if (!missing.isEmpty()) {
            long now = level.m_46467_();
            // Stall clock: first time this site could not pay.
            Long since = MATERIAL_STALL_SINCE.get(center);
            // On the first failure only the start time is stored; since is still null, so
            // stalledLongEnough is false. An emergency import therefore needs at least a second
            // attempt that is EMERGENCY_IMPORT_STALL_TICKS later.
            if (since == null) MATERIAL_STALL_SINCE.put(center.m_7949_(), now);
            boolean stalledLongEnough = since != null
                    && now - since >= VRConfig.COMMON.EMERGENCY_IMPORT_STALL_TICKS.get();
            // With imports disabled, a shortfall never passes this point; the build waits for the
            // stock to cover the whole bill.
            if (!VRConfig.COMMON.EMERGENCY_IMPORT_ENABLED.get() || (!importNow && !stalledLongEnough)) {
                // Not (yet) payable — tell the owner what is missing, but not every tick.
                hintMaterialShortfall(level, faction, center, missing);
                return null;
            }
            int missingUnits = 0;
            for (int c : missing.values()) missingUnits += c;
            // The cost is the total missing units × unit value × premium, rounded up. For example,
            // 3 + 2 = 5 units at value 1.5 and premium 1.25 give 9.375, which is charged as 10.
            importCost = (int) Math.ceil(missingUnits * VRConfig.COMMON.FAMILY_UNIT_MONEY_VALUE.get()
                    * VRConfig.COMMON.EMERGENCY_IMPORT_PREMIUM.get());
        }
        if (!VillageConstructionSpend.canAfford(faction, moneyCost + importCost)) {
            hintMoneyShortfall(level, faction, center, moneyCost + importCost);
            return null;
        }
        // Build points are taken before the imported families are credited, so a failed money
        // spend credits nothing.
        if (!VillageConstructionSpend.spend(level, faction, moneyCost + importCost)) return null;
        for (Map.Entry<ResourceFamily, Integer> e : missing.entrySet()) {
            VillageMaterialStock.creditImport(level, faction, e.getKey(), e.getValue());
        }
        // The imported units were credited just above, so spending the bill here consumes them
        // together with the village's own stock.
        if (!VillageMaterialStock.spend(level, faction, bill)) {
            VillageConstructionSpend.refund(level, faction, moneyCost + importCost);
            return null;
        }
        // A successful payment ends both the stall clock and the hint throttle, so the next
        // shortfall starts from zero.
        MATERIAL_STALL_SINCE.remove(center);
        LAST_SHORTFALL_HINT.remove(center);
        return bill;
    }

    /** The owner player of a faction (player-owned towns only; null otherwise). */
    @javax.annotation.Nullable
    private static ServerPlayer leaderOf(ServerLevel level, VillageFaction faction) {
        if (faction == null || !PlayerBuildConsent.isPlayerFaction(faction.id)) return null;
        // Any failure while resolving the leader means no hint is sent.
        try {
            RecruitsFaction rf = FactionEvents.recruitsFactionManager.getFactionByStringID(faction.id);
            if (rf == null || rf.getTeamLeaderUUID() == null) return null;
            return level.m_7654_().m_6846_().m_11259_(rf.getTeamLeaderUUID());
        } catch (Throwable t) {
            return null;
        }
    }

    /** Throttle: a fresh hint at most every {@link #SHORTFALL_HINT_INTERVAL_TICKS}. */
    private static boolean shortfallHintDue(BlockPos center, long now) {
        Long last = LAST_SHORTFALL_HINT.get(center);
        if (last != null && now - last < SHORTFALL_HINT_INTERVAL_TICKS) return false;
        // The time is stored only when a hint goes out, so the interval counts from the last hint
        // actually sent.
        LAST_SHORTFALL_HINT.put(center.m_7949_(), now);
        return true;
    }

    /** "The build is waiting on materials" — names the missing FAMILIES so
     *  the leader knows which production site to keep running. */
    private static void hintMaterialShortfall(ServerLevel level, VillageFaction faction,
                                              BlockPos center, Map<ResourceFamily, Integer> missing) {
        if (missing.isEmpty()) return;
        ServerPlayer leader = leaderOf(level, faction);
        if (leader == null || !shortfallHintDue(center, level.m_46467_())) return;
        StringBuilder need = new StringBuilder();
        boolean first = true;
        for (Map.Entry<ResourceFamily, Integer> e : missing.entrySet()) {
            if (!first) need.append(", ");
            // Each family is shown as its count followed by its lowercased name, joined with ", ".
            need.append(e.getValue()).append(' ').append(e.getKey().name().toLowerCase(Locale.ROOT));
            first = false;
        }
        leader.m_213846_(Component.m_237113_("The next building is waiting on materials: ")
                .m_130940_(ChatFormatting.YELLOW)
                .m_7220_(Component.m_237113_(need.toString()).m_130940_(ChatFormatting.GOLD))
                .m_7220_(Component.m_237113_(
                        ". Keep the production sites running (lumber camp/mine/sheep pen)"
                        + " or donate some to the village storage chest.").m_130940_(ChatFormatting.GRAY)));
    }

    /** "The build is waiting on build points" — the village cannot afford the build's cost yet. */
    private static void hintMoneyShortfall(ServerLevel level, VillageFaction faction,
                                           BlockPos center, int needed) {
        ServerPlayer leader = leaderOf(level, faction);
        if (leader == null || !shortfallHintDue(center, level.m_46467_())) return;
        leader.m_213846_(Component.m_237113_(
                        "The next building needs " + needed + " more build points. ")
                .m_130940_(ChatFormatting.YELLOW)
                .m_7220_(Component.m_237113_("Build points come from your villagers' income")
                        .m_130940_(ChatFormatting.GRAY))
                .m_7220_(Component.m_237113_(
                                " — get more normal villagers into the village (even better if they have a job)"
                                        + " to raise it.").m_130940_(ChatFormatting.GRAY)));
    }

    /** A structure's required materials, taken from a temporary BuildArea — cached per
     *  structure (deep-copied return) so repeated checks don't rescan the block list.
     *  null if the BuildArea cannot be created. */
    static final Map<String, List<ItemStack>> MATERIALS_CACHE = new HashMap<>();

    private static final Map<String, long[]> WATER_CACHE = new HashMap<>();
    /**
     * 1200 ticks, that is 60 s at 20 ticks per second.
     */
    private static final long WATER_CACHE_TTL = 20L * 60;
    private static final double BUILDER_SCAN_RADIUS = 64.0;
    private static final int CLEANUP_MARGIN = 3;
    private static final int FOUNDATION_MAX_DEPTH = 24;

    /** Cache key of a chosen structure: its key plus facing; null if the structure has no key. */
    private static String chosenKey(WorkerStructureProvider.Chosen chosen) {
        return chosen.key == null ? null : chosen.key + "|" + chosen.facing;
    }

    private static List<ItemStack> requiredMaterials(ServerLevel level, WorkerStructureProvider.Chosen chosen) {
        String key = chosenKey(chosen);
        // The cache key is the structure key plus facing. Structures without a key are rebuilt
        // every time and never cached.
        List<ItemStack> cached = key == null ? null : MATERIALS_CACHE.get(key);
        // Both the stored list and the list handed out are copies, because the returned list
        // becomes WorkerJob.pending, which topUpBuilder sorts, edits and shrinks.
        if (cached != null) return copyOf(cached);
        try {
            BuildArea tmp = ModEntityTypes.BUILDAREA.get().m_20615_(level);
            if (tmp == null) return null;
            List<ItemStack> mats = new ArrayList<>(tmp.getRequiredMaterials(chosen.nbt));
            // The temporary area exists only to read the template's material list and is removed
            // again.
            tmp.m_146870_();
            if (key != null) {
                MATERIALS_CACHE.put(key, copyOf(mats));
            }
            return mats;
        } catch (Throwable t) {
            return null;
        }
    }

    /** Deep-copies a stack list (ItemStacks are mutable) for safe cache handouts. */
    private static List<ItemStack> copyOf(List<ItemStack> src) {
        List<ItemStack> out = new ArrayList<>(src.size());
        for (ItemStack s : src) out.add(s.m_41777_());
        return out;
    }

    /** Would the build's actual footprint (the BuildArea's stackToPlace) put blocks in water?
     *  Results are cached per slot and structure for {@link #WATER_CACHE_TTL} ticks. */
    public static boolean wouldPlaceInWater(ServerLevel level, String factionId, BlockPos slot,
                                            WorkerStructureProvider.Chosen chosen) {
        if (chosen == null) return false;
        String structure = chosenKey(chosen);
        // The water result is cached per slot position and structure. A structure without a key is
        // computed fresh every time.
        String cacheKey = structure == null ? null : slot.m_121878_() + "|" + structure;
        long now = level.m_46467_();
        if (cacheKey != null) {
            long[] hit = WATER_CACHE.get(cacheKey);
            // The now >= hit[0] check rejects entries stamped in the future, for example after the
            // game time was moved back.
            if (hit != null && now - hit[0] < WATER_CACHE_TTL && now >= hit[0]) {
                return hit[1] != 0;
            }
        }
        boolean result = computeWouldPlaceInWater(level, factionId, slot, chosen);
        if (cacheKey == null) return result;
        // Past 512 entries the whole cache is dropped rather than trimmed.
        if (WATER_CACHE.size() > 512) WATER_CACHE.clear();
        WATER_CACHE.put(cacheKey, new long[]{ now, result ? 1 : 0 });
        return result;
    }

    private static boolean computeWouldPlaceInWater(ServerLevel level, String factionId, BlockPos slot,
                                                    WorkerStructureProvider.Chosen chosen) {
        BuildArea ba = null;
        try {
            ba = createPositionedBuildArea(level, factionId, slot, chosen);
            if (ba == null) return false;
            ba.setStartBuild(false);
            for (BuildBlock bb : ba.stackToPlace) {
                BlockPos wp = bb.getPos();
                // Unloaded cells cannot be checked and are skipped.
                if (!level.m_7232_(wp.m_123341_() >> 4, wp.m_123343_() >> 4)) continue;
                // The check stops at the first water cell. Cells in unloaded chunks were skipped
                // above, so a partly loaded footprint can report dry.
                if (level.m_6425_(wp).m_205070_(FluidTags.f_13131_)) return true;
            }
            return false;
        } catch (Throwable t) {
            // Any failure counts as "not in water", so the build is not blocked.
            return false;
        } finally {
            if (ba != null) ba.m_146870_();
        }
    }

    /**
     * Spawns a BuildArea with the chosen structure at the slot, registers the worker job and
     * makes sure the village's builder exists. The BuildArea waits until the builder has the items.
     */
    private static void startWorkerJob(ServerLevel level, VillageFaction faction,
                                       BlockPos slot, WorkerStructureProvider.Chosen chosen,
                                       List<ItemStack> materials) {
        BlockPos center = ownerCenterOf(faction, slot);
        BuildArea ba = createPositionedBuildArea(level, faction.id, slot, chosen);
        if (ba == null) return;
        level.m_7967_(ba);
        ba.setStartBuild(false); // wait for the worker to fetch the items
        // Natural blocks in the volume are removed before the builder arrives. The ground layer is
        // left for clearLeftoverTerrain after the build.
        preClearBuildVolume(level, ba.getOriginPos(), chosen.nbt, ba.getFacing());

        // The materials list becomes the job's pending list and is changed in place from here on.
        WorkerJob job = new WorkerJob(ba.m_20148_(), materials);
        job.cleanupOrigin = ba.getOriginPos().m_7949_();
        job.cleanupNbt = chosen.nbt;
        job.cleanupFacing = ba.getFacing();
        job.structureKey = chosen.key;
        job.slotPos = slot.m_7949_();
        job.rotationDeg = chosen.facing;
        job.floorY = ba.getOriginPos().m_123342_();
        // This replaces any job stored for the same center.
        WORKER_JOBS.put(center.m_7949_(), job);
        VillageChunkLoader.hold(level, slot, JOB_SLOT_HOLD_TICKS, "build: worksite slot for "
                + chosen.key + " (VillageBuilderManager, " + faction.id + ")");
        VillageChunkLoader.hold(level, center, INSTANT_HOLD_TICKS, "build: builder starting "
                + chosen.key + " (VillageBuilderManager, " + faction.id + ")");

        ensureBuilder(level, faction, center);
    }

    /**
     * DEBUG-ONLY force build: like {@link #enactBuild} but without payment, the offline
     * throttle or the water check; always starts a worker job.
     */
    public static boolean debugForceBuild(ServerLevel level, VillageFaction faction, BlockPos slot,
                                          WorkerStructureProvider.Chosen chosen) {
        BlockPos center = ownerCenterOf(faction, slot);
        if (center == null) return false;
        if (hasActiveJob(level, center)) return false;
        List<ItemStack> materials = requiredMaterials(level, chosen);
        if (materials == null) return false;
        startWorkerJob(level, faction, slot, chosen, materials);
        markDirty(level);
        return true;
    }

    // ==================== Debug commands ====================

    /**
     * DEBUG: completes the village's active worksite at once; without one, arms TURBO for the
     * next city-plan building, or (no city plan) places a structure instantly on a free slot.
     *
     * @return status text for the player; null if the faction has no center.
     */
    public static String rushNearest(ServerLevel level, VillageFaction faction) {
        if (faction == null || faction.center == null) return null;
        BlockPos center = faction.center;
        // The active worksite is rushed first; turbo and direct placement are used only when there
        // is none.
        if (rushActiveBuild(level, center)) return "§aActive worksite completed instantly.";

        CityPlan plan = CityPlanManager.getByCenter(center);
        if (plan != null) {
            if (plan.nextBuildablePlot() == null) {
                return "§eVillage complete: all buildings in the city plan are already built.";
            }
            turboNearest(level, faction);
            return "§aNo active worksite: §eTURBO§a armed for the next building of the city plan (no more overlapping buildings). It will be built very fast.";
        }

        VillageSlots.generateSlots(level, faction.id, center);
        BlockPos slot = VillageSlots.getFreeSlot(faction.id);
        if (slot == null) return "§eNo free slot (village already full of buildings).";

        WorkerStructureProvider.Chosen chosen = WorkerStructureProvider.choose(level, slot);
        if (chosen == null) return "§eNo structure available for this biome.";

        try {
            BuildArea ba = createPositionedBuildArea(level, faction.id, slot, chosen);
            if (ba == null) return "§cBuildArea cannot be placed on the slot.";
            level.m_7967_(ba);
            // This debug placement charges nothing and does not mark a city-plan plot as built.
            ba.setStartBuild(true); // full stackToPlace placed instantly in one pass
            ba.m_146870_();
            VillageSlots.markUsed(faction.id, slot);
            return "§aStructure placed instantly on slot " + slot + ".";
        } catch (Throwable t) {
            return "§cPlacement error: " + t.getMessage();
        }
    }

    /**
     * Rushes the active worksite of this center to completion: the BuildArea places its whole
     * stackToPlace at once, then the usual post-build bookkeeping runs (terrain cleanup,
     * production-site registration) and the job is removed.
     *
     * @return false if there is no active worksite for this center.
     */
    public static boolean rushActiveBuild(ServerLevel level, BlockPos center) {
        center = center.m_7949_();
        WorkerJob job = WORKER_JOBS.get(center);
        if (job == null) return false;
        // Cleanup and registration run even when the area is missing or unloaded, using the data
        // stored on the job.
        Entity e = job.buildAreaId != null ? level.m_8791_(job.buildAreaId) : null;
        if (e instanceof BuildArea ba && !ba.m_213877_()) {
            ba.setStartBuild(true);
            ba.m_146870_();
        }
        // The cleanup uses the origin, template and facing stored when the job started.
        clearLeftoverTerrain(level, job.cleanupOrigin, job.cleanupNbt, job.cleanupFacing);
        maybeRegisterProductionSite(level, center, job);
        WORKER_JOBS.remove(center);
        markDirty(level);
        return true;
    }

    /**
     * DEBUG: arms this village's /vrbuildturbo for the configured duration — the village
     * builder is then ticked several extra times per server tick (see {@link #turboTick}).
     * It is armed even without an active worksite, so the next building profits from it.
     */
    public static String turboNearest(ServerLevel level, VillageFaction faction) {
        if (faction == null || faction.center == null) return null;
        BlockPos center = faction.center.m_7949_();
        long dur = VRConfig.COMMON.BUILDER_TURBO_DURATION_TICKS.get();
        // A new command replaces the previous expiry instead of adding to it.
        TURBO.put(center, level.m_46467_() + dur);
        VillageChunkLoader.hold(level, center, INSTANT_HOLD_TICKS,
                "build: /vrbuildturbo armed (VillageBuilderManager, " + faction.id + ")");
        // For example, 6000 ticks are shown as 300 s.
        String forHow = "§7(" + (dur / 20) + "s)";
        if (hasActiveWorkerJob(level, center)) {
            return "§aTURBO ACTIVE: this village's builder will build MUCH faster " + forHow + ".";
        }
        return "§eTURBO armed " + forHow + ": no active worksite right now — the village's next building will be built much faster.";
    }

    /** Does this center have a worker job with a live BuildArea or still pending materials? */
    private static boolean hasActiveWorkerJob(ServerLevel level, BlockPos center) {
        WorkerJob wj = WORKER_JOBS.get(center);
        if (wj == null) return false;
        Entity ba = level.m_8791_(wj.buildAreaId);
        if (ba != null && !ba.m_213877_()) return true;
        // Without a live area, materials still waiting count as an active job.
        return !wj.pending.isEmpty();
    }

    /**
     * Runs the turbo servicing for every village currently under a /vrbuildturbo window
     * that still has a live worksite to speed up; expired windows are dropped.
     */
    public static void turboTick(ServerLevel level) {
        if (TURBO.isEmpty()) return;
        int steps = VRConfig.COMMON.BUILDER_TURBO_STEPS.get();
        long now = level.m_46467_();
        List<BlockPos> remove = new ArrayList<>();
        for (Map.Entry<BlockPos, Long> e : TURBO.entrySet()) {
            BlockPos center = e.getKey();
            if (now >= e.getValue()) {
                remove.add(center);
                continue;
            }
            // Turbo does nothing while the center is unloaded, but its window keeps counting down.
            if (!level.m_46749_(center)) continue;
            WorkerJob job = WORKER_JOBS.get(center);
            if (job == null) continue;
            Entity ae = level.m_8791_(job.buildAreaId);
            if (!(ae instanceof BuildArea area) || area.m_213877_() || area.isDone()) continue;

            VillageChunkLoader.hold(level, center, INSTANT_HOLD_TICKS,
                    "build: /vrbuildturbo running (VillageBuilderManager, expires in "
                            + ((e.getValue() - now) / 20) + "s)");
            VillageChunkLoader.hold(level, area.m_20183_(), INSTANT_HOLD_TICKS,
                    "build: /vrbuildturbo worksite (VillageBuilderManager)");

            VillageFaction f = factionAtCenter(center);
            if (f != null) ensureBuilder(level, f, center);
            BuilderRecord rec = BUILDERS.get(center);
            Entity be = rec != null && rec.builderId != null ? level.m_8791_(rec.builderId) : null;
            if (!(be instanceof BuilderEntity builder)) continue;
            // The builder is refilled before the extra ticks, so the extra work does not run out
            // of items.
            topUpBuilder(level, center, job, area); // turbo must not starve on materials
            // Extra builder ticks, until the area is finished or a tick fails.
            for (int i = 0; i < steps; i++) {
                if (area.m_213877_() || area.isDone()) break;
                try {
                    // An exception stops the extra ticks for this village for the rest of this
                    // server tick only.
                    builder.m_8119_();
                } catch (Throwable ignored) {
                    break;
                }
            }
        }
        // Expired windows are removed after the loop to avoid changing TURBO while iterating over
        // it.
        for (BlockPos c : remove) TURBO.remove(c);
    }

    /** The village center owning {@code slot}: the anchor center or the nearest of
     *  its additional centers. */
    @javax.annotation.Nullable
    static BlockPos ownerCenterOf(VillageFaction faction, BlockPos slot) {
        if (faction == null || slot == null) return null;
        BlockPos best = faction.center;
        // Distances are squared. A strict < keeps the main center on ties. With no center at all,
        // the result is null.
        double bestD = best != null ? best.m_123331_(slot) : Double.MAX_VALUE;
        if (faction.additionalCenters != null) {
            for (BlockPos c : faction.additionalCenters) {
                if (c == null) continue;
                double d = c.m_123331_(slot);
                if (d < bestD) {
                    bestD = d;
                    best = c;
                }
            }
        }
        return best;
    }

    /** The faction whose center (or one of whose additional centers) is exactly {@code center}, or null. */
    @javax.annotation.Nullable
    private static VillageFaction factionAtCenter(BlockPos center) {
        if (center == null) return null;
        // This is an exact match by centerKey over every faction; a position that is not itself a
        // center finds nothing.
        long key = VillageFaction.centerKey(center);
        for (VillageFaction f : VillageFactionManager.getAllFactions()) {
            if (f.center != null && VillageFaction.centerKey(f.center) == key) return f;
            if (f.additionalCenters != null) {
                for (BlockPos c : f.additionalCenters) {
                    if (c != null && VillageFaction.centerKey(c) == key) return f;
                }
            }
        }
        return null;
    }

    /**
     * A replacement builder arrives at a worksite whose materials were lost with the old one:
     * price WHAT IS STILL MISSING and charge it again (import allowed at once).
     * @return true if the handover may proceed
     */
    private static boolean rebuyRemaining(ServerLevel level, BlockPos center, WorkerJob job, BuildArea area) {
        VillageFaction owner = factionAtCenter(center);
        // Without a known owner or area, the handover goes ahead without a charge.
        if (owner == null || area == null) return true;
        List<ItemStack> remaining = remainingMaterials(area);
        if (remaining.isEmpty()) {
            job.pending.clear();
            return true;
        }
        // importNow is set, so a missing family is bought at once at the premium instead of
        // waiting for the stall clock.
        if (payForMaterials(level, owner, center, remaining, true) == null) return false;
        job.pending.clear();
        job.pending.addAll(remaining);
        markDirty(level);
        return true;
    }

    /** What the placement pass will still consume: block items of the unplaced remainder. */
    private static List<ItemStack> remainingMaterials(BuildArea area) {
        Map<Item, Integer> counts = new HashMap<>();
        for (BuildBlock bb : area.stackToPlace) {
            Item item = BuildBlockParse.parseBlock(bb.getState().m_60734_()).getItem();
            // Only block items are counted, one per queued block. The multiblock queue is not
            // priced. A count can exceed the max stack size; addToStorage splits it when storing.
            if (item instanceof BlockItem) counts.merge(item, 1, Integer::sum);
        }
        List<ItemStack> stacks = new ArrayList<>();
        for (Map.Entry<Item, Integer> e : counts.entrySet()) {
            ItemStack s = new ItemStack(e.getKey());
            s.m_41764_(e.getValue());
            stacks.add(s);
        }
        return stacks;
    }

    /** One-line job description for chunk-hold reasons. */
    private static String describeJob(ServerLevel level, WorkerJob job) {
        StringBuilder sb = new StringBuilder(job.structureKey == null ? "?" : job.structureKey);
        try {
            Entity e = job.buildAreaId != null ? level.m_8791_(job.buildAreaId) : null;
            if (e instanceof BuildArea ba) {
                int remaining = ba.stackToPlace.size() + ba.stackToPlaceMultiBlock.size();
                sb.append(", ").append(remaining).append(" blocks left");
                if (job.lastProgressTick > 0L) {
                    // Idle time is shown in whole seconds: 1200 ticks show as "60s".
                    long idle = (level.m_46467_() - job.lastProgressTick) / 20L;
                    if (idle > 0L) sb.append(", no progress for ").append(idle).append("s");
                }
                if (job.stallStage > 0) sb.append(", stall fallback stage ").append(job.stallStage);
            }
        } catch (Throwable ignored) {}
        return sb.toString();
    }

    /** When a worker job finishes, register the production site it produced (if its structure is one). */
    private static void maybeRegisterProductionSite(ServerLevel level, BlockPos center, WorkerJob job) {
        ProductionSubtype sub = ProductionSubtype.forStructureKey(job.structureKey);
        if (sub == null || job.slotPos == null) return;
        VillageFaction faction = factionAtCenter(center);
        if (faction == null) return;
        // Ground-floor Y = the worksite origin Y.
        int floorY = job.cleanupOrigin != null ? job.cleanupOrigin.m_123342_()
                : (job.floorY != Integer.MIN_VALUE ? job.floorY : job.slotPos.m_123342_());
        // Floor Y comes from the cleanup origin first, then the stored floorY, then the slot's own
        // Y.
        VillageProductionManager.registerSite(level, faction.id, center,
                new BlockPos(job.slotPos.m_123341_(), floorY, job.slotPos.m_123343_()),
                sub, job.rotationDeg, job.structureKey);
    }

    /** Is there an active or pending build at this center? A worker job whose BuildArea is
     *  not found counts as active while its slot is unloaded (the area may just be unloaded). */
    private static boolean hasActiveJob(ServerLevel level, BlockPos center) {
        WorkerJob wj = WORKER_JOBS.get(center);
        if (wj != null) {
            Entity ba = level.m_8791_(wj.buildAreaId);
            if (ba != null) return !ba.m_213877_();
            BlockPos probe = wj.slotPos != null ? wj.slotPos : center;
            // A job whose area entity cannot be found counts as active only while its slot is
            // unloaded. Once the slot is loaded and the area is still missing, a new build may
            // start and replace this job.
            return !level.m_46749_(probe);
        }
        // A queued instant build blocks its village just as a worker job does.
        return INSTANT_JOBS.containsKey(center);
    }

    /** Is an instant build queued for the village center owning {@code slot}? */
    public static boolean hasPendingInstantJob(VillageFaction f, BlockPos slot) {
        BlockPos center = ownerCenterOf(f, slot);
        return center != null && INSTANT_JOBS.containsKey(center.m_7949_());
    }

    // ==================== Tick ====================

    public static void tick(ServerLevel level) {
        // The save data is obtained before any state below is read or marked dirty.
        VillageBuilderSaveData.get(level);

        // 1) Ensure builders for auto-building factions: at the main center always, at
        //    additional centers only while their city plan has something to build.
        if (VRConfig.COMMON.CONSTRUCTION_ENABLED.get()) {
            for (VillageFaction faction : VillageFactionManager.getAllFactions()) {
                if (!VillageFactionManager.autoBuildsCity(faction)) continue;
                BlockPos c = faction.center;
                if (c != null && level.m_46749_(c) && PlayerBuildConsent.allowsBuilding(level, faction, c)) {
                    ensureBuilder(level, faction, c);
                }
                if (faction.additionalCenters != null) {
                    for (BlockPos sc : faction.additionalCenters) {
                        if (sc == null || !level.m_46749_(sc)) continue;
                        CityPlan scPlan = CityPlanManager.getByCenter(sc);
                        if (scPlan != null && scPlan.nextBuildablePlot() != null && PlayerBuildConsent.allowsBuilding(level, faction, sc)) {
                            ensureBuilder(level, faction, sc);
                        }
                    }
                }
            }
        }

        // 2) Process worker jobs: finished -> cleanup + registration; otherwise keep the
        //    builder supplied and watch for stalls.
        if (!WORKER_JOBS.isEmpty()) {
            List<BlockPos> done = new ArrayList<>();
            // This iterates over a copy because rushActiveBuild removes entries from WORKER_JOBS
            // inside the loop.
            for (Map.Entry<BlockPos, WorkerJob> e : new ArrayList<>(WORKER_JOBS.entrySet())) {
                BlockPos center = e.getKey();
                // Jobs at unloaded centers are skipped entirely, so neither the completion check
                // nor the offline timer advances for them.
                if (!level.m_46749_(center)) continue;
                WorkerJob job = e.getValue();
                Entity ba = level.m_8791_(job.buildAreaId);
                // The area disappears either because it finished its work or because stage 3 or a
                // rush removed it; in both cases the cleanup and registration below run once, and
                // the job is dropped after the loop.
                boolean areaGone = ba == null || ba.m_213877_();
                if (areaGone) {
                    clearLeftoverTerrain(level, job.cleanupOrigin, job.cleanupNbt, job.cleanupFacing);
                    maybeRegisterProductionSite(level, center, job);
                    done.add(center);
                    continue;
                }
                // Config-gated: a village that has been offline for BUILDER_OFFLINE_RUSH_GRACE_TICKS
                // gets its worksite rushed to completion.
                if (VRConfig.COMMON.BUILDER_RUSH_WHEN_OFFLINE.get()) {
                    if (WorkerBuildDispatcher.isVillageOnline(level, center)) {
                        job.offlineSinceTick = -1L;
                    } else {
                        long nowTick = level.m_46467_();
                        // Only the first offline tick is recorded; any tick on which the village
                        // is seen online resets it to -1. The grace period therefore needs to pass
                        // without interruption.
                        if (job.offlineSinceTick < 0L) {
                            job.offlineSinceTick = nowTick;
                        }
                        long grace = VRConfig.COMMON.BUILDER_OFFLINE_RUSH_GRACE_TICKS.get();
                        if (nowTick - job.offlineSinceTick >= grace) {
                            rushActiveBuild(level, center);
                            continue;
                        }
                    }
                }

                VillageFaction jobFaction = factionAtCenter(center);
                if (jobFaction != null) ensureBuilder(level, jobFaction, center);

                // The holds last INSTANT_HOLD_TICKS and are renewed every tick, so they lapse
                // about 100 ticks after the job ends.
                VillageChunkLoader.hold(level, ba.m_20183_(), INSTANT_HOLD_TICKS,
                        "build: active worksite " + describeJob(level, job) + " (VillageBuilderManager)");
                VillageChunkLoader.hold(level, center, INSTANT_HOLD_TICKS,
                        "build: builder working on " + describeJob(level, job) + " (VillageBuilderManager)");

                // An area that is not done but has nothing left in its queues is re-armed.
                if (ba instanceof BuildArea buildArea
                        && !buildArea.isDone() && buildArea.stackToPlace.isEmpty()
                        && buildArea.stackToPlaceMultiBlock.isEmpty()) {
                    buildArea.setStartBuild(false);
                }
                // The area is passed only when it is a BuildArea; null means topUpBuilder does no
                // layer sorting.
                topUpBuilder(level, center, job, ba instanceof BuildArea ? (BuildArea) ba : null);
                if (ba instanceof BuildArea nb && !nb.isDone()) {
                    nudgeBuilderToArea(level, center, job, nb);
                    checkBuildProgress(level, center, job, nb);
                }
            }
            if (!done.isEmpty()) {
                for (BlockPos c : done) {
                    WORKER_JOBS.remove(c);
                }
                markDirty(level);
            }
        }

        // 3) Process queued instant placements
        if (!INSTANT_JOBS.isEmpty()) {
            List<BlockPos> remove = new ArrayList<>();
            for (Map.Entry<BlockPos, InstantJob> e : INSTANT_JOBS.entrySet()) {
                InstantJob job = e.getValue();
                if (level.m_46749_(job.slot)) {
                    VillageFaction f = VillageFactionManager.getFaction(job.factionId);
                    BlockPos jobCenter = e.getKey();
                    boolean villageOnline = f != null && WorkerBuildDispatcher.isVillageOnline(level, jobCenter);
                    if (villageOnline) {
                        // An online village builds it as a worker job instead (materials were paid
                        // at enactment); if its builder is busy, the placement waits.
                        if (!hasActiveWorkerJob(level, jobCenter)) {
                            // An online village turns the queued build into a worker job without
                            // charging again, because the bill was paid when the build was
                            // enacted.
                            List<ItemStack> materials = requiredMaterials(level, job.chosen);
                            if (materials != null) {
                                startWorkerJob(level, f, job.slot, job.chosen, materials);
                                markDirty(level);
                                remove.add(e.getKey());
                                continue;
                            }
                        }
                        VillageChunkLoader.hold(level, job.slot, INSTANT_HOLD_TICKS,
                                "build: instant placement of " + job.chosen.key
                                        + " deferred, a builder is already working at this online village (VillageBuilderManager)");
                        continue;
                    }
                    // Offline village: lay the plot's incomplete roads first (once), then place.
                    CityPlan plan = CityPlanManager.getByCenter(e.getKey());
                    Plot plot = plotForSlot(e.getKey(), job.slot);
                    if (!job.roadsPrepared) {
                        // The flag is set before relaying, so the roads are re-laid at most once,
                        // whether or not the relay succeeds.
                        job.roadsPrepared = true;
                        if (CityPlanManager.relayIncompleteRoads(level, plan, plot)) {
                            VillageChunkLoader.hold(level, job.slot, INSTANT_HOLD_TICKS,
                                    "build: laying the plot's road before instant placement of " + job.chosen.key
                                            + " (VillageBuilderManager)");
                            continue;
                        }
                    }
                    // Placement waits until no road generator, road queue or road placer is busy,
                    // so the ground height below is read after the roads have settled.
                    if (!RoadGenScheduler.isBusy() && !RoadScheduler.hasPending() && !RoadPlacer.isBusy()) {
                        // Put the ground floor at the height of the plot's road connection.
                        if (job.chosen.groundOverride == Integer.MIN_VALUE) {
                            // groundOverride is filled only once; the builds that follow reuse the
                            // stored height. It needs the road connect point's chunk to be loaded,
                            // otherwise the slot's own surface height is used.
                            BlockPos roadConnect = roadConnectFor(e.getKey(), job.slot);
                            if (roadConnect != null
                                    && level.m_7232_(roadConnect.m_123341_() >> 4, roadConnect.m_123343_() >> 4)) {
                                job.chosen.groundOverride = RoadGround.surfaceYNoTrees(level, roadConnect.m_123341_(),
                                        roadConnect.m_123343_());
                            }
                        }
                        // A queued build in water is refunded and its plot marked built, so it is
                        // never retried on this slot.
                        if (wouldPlaceInWater(level, job.factionId, job.slot, job.chosen)) {
                            // Water: refund and mark the plot built so it is not retried here.
                            if (f != null && job.paidBill != null && !job.paidBill.isEmpty()) {
                                VillageMaterialStock.refund(level, f, job.paidBill);
                                VillageConstructionSpend.refund(level, f, job.paidBill.freeMoneyCost());
                            }
                            markPlotBuilt(level, e.getKey(), job.slot);
                            remove.add(e.getKey());
                            continue;
                        }
                        try {
                            BuildArea ba = createPositionedBuildArea(level, job.factionId, job.slot, job.chosen);
                            if (ba != null) {
                                level.m_7967_(ba);
                                ba.setStartBuild(true); // places the whole structure at once
                                clearLeftoverTerrain(level, ba.getOriginPos(), job.chosen.nbt, ba.getFacing());
                                // Register the production site, if the structure is one.
                                ProductionSubtype sub = ProductionSubtype.forStructureKey(job.chosen.key);
                                if (sub != null && f != null) {
                                    VillageProductionManager.registerSite(level, f.id, e.getKey(),
                                            new BlockPos(job.slot.m_123341_(), ba.getOriginPos().m_123342_(), job.slot.m_123343_()),
                                            sub, job.chosen.facing, job.chosen.key);
                                }
                                // Re-derive the population cap from the beds, then credit the new building's beds.
                                if (f != null) {
                                    PopulationCap.recomputeFromBeds(level, f, e.getKey());
                                    int newBeds = StructureBedScanner.countNewBeds(level, job.chosen.nbt, ba.getOriginPos(), ba.getFacing());
                                    if (newBeds > 0) PopulationCap.addBedsOffline(level, f, e.getKey(), newBeds);
                                }
                                ba.m_146870_();
                                // Lay the plot's connector road if it is not built yet.
                                CityPlan builtPlan = CityPlanManager.getByCenter(e.getKey());
                                Plot builtPlot = plotForSlot(e.getKey(), job.slot);
                                if (builtPlan != null && builtPlot != null && !builtPlot.roadBuilt
                                        && CityRoadPlanner.layConnector(level, builtPlan, builtPlot, job.chosen)) {
                                    builtPlot.roadBuilt = true;
                                    CityPlanManager.setDirty(level);
                                }
                            }
                        } catch (Throwable ignored) {
                        }
                        // Even when placement throws, the plot is marked built and the job
                        // removed, so a failing structure is not retried every tick.
                        markPlotBuilt(level, e.getKey(), job.slot);
                        remove.add(e.getKey());
                        continue;
                    }
                    VillageChunkLoader.hold(level, job.slot, INSTANT_HOLD_TICKS,
                            "build: waiting for road placement before instant placement of " + job.chosen.key
                                    + " (VillageBuilderManager)");
                    continue;
                }
                // Chunk never loaded in time: abandon and refund.
                if (level.m_46467_() - job.startTick > INSTANT_EXPIRY_TICKS) {
                    // Expiry is checked only while the slot stays unloaded: 1200 ticks (60 s)
                    // after the build was enacted. An empty bill refunds nothing.
                    VillageFaction f = VillageFactionManager.getFaction(job.factionId);
                    if (f != null && job.paidBill != null && !job.paidBill.isEmpty()) {
                        VillageMaterialStock.refund(level, f, job.paidBill);
                        VillageConstructionSpend.refund(level, f, job.paidBill.freeMoneyCost());
                    }
                    markPlotBuilt(level, e.getKey(), job.slot);
                    remove.add(e.getKey());
                    continue;
                }
                VillageChunkLoader.hold(level, job.slot, INSTANT_HOLD_TICKS,
                        "build: instant placement of " + job.chosen.key
                                + " waiting for its chunk to load (VillageBuilderManager)");
            }
            // Removal waits until after the loop, because removing from the map while iterating
            // over it would throw ConcurrentModificationException.
            for (BlockPos c : remove) {
                INSTANT_JOBS.remove(c);
            }
        }
    }

    // ==================== Builder handling ====================

    /** Ensures the builder of this village center (exactly one!) is alive, respawning it
     *  after BUILDER_RESPAWN_TICKS unless the village is under attack. */
    private static void ensureBuilder(ServerLevel level, VillageFaction faction, BlockPos center) {
        center = center.m_7949_();
        BuilderRecord rec = BUILDERS.get(center);
        if (rec == null) {
            rec = new BuilderRecord();
            BUILDERS.put(center, rec);
        }

        Entity e = rec.builderId != null ? level.m_8791_(rec.builderId) : null;
        boolean alive = e instanceof BuilderEntity && e.m_6084_() && !e.m_213877_();

        // Take over a village builder nearby instead of spawning a duplicate:
        //  - no live builder: adopt the first one found.
        //  - several village builders: keep one, remove all others.
        List<BuilderEntity> nearby = findVillageBuilders(level, faction, center);
        // Adopting an existing builder comes before any spawn, so reloading an area does not
        // create a second builder for the village.
        if (!alive && !nearby.isEmpty()) {
            BuilderEntity adopt = nearby.get(0);
            rec.builderId = adopt.m_20148_();
            rec.deadSinceTick = 0L;
            markDirty(level);
            e = adopt;
            alive = true;
        }
        if (nearby.size() > 1) {
            // The recorded builder is kept even if it stands outside the scan box; every builder
            // in the box except the kept one is removed.
            UUID keep = rec.builderId != null ? rec.builderId : nearby.get(0).m_20148_();
            for (BuilderEntity b : nearby) {
                if (!b.m_20148_().equals(keep)) b.m_146870_();
            }
        }

        if (alive) {
            if (rec.deadSinceTick != 0L) {
                rec.deadSinceTick = 0L;
                markDirty(level);
            }
            return;
        }

        long now = level.m_46467_();
        long respawn = VRConfig.COMMON.BUILDER_RESPAWN_TICKS.get();

        // A record with no id and no death time means no builder was ever spawned here, so the
        // first spawn does not wait for BUILDER_RESPAWN_TICKS.
        if (rec.builderId == null && rec.deadSinceTick == 0L) {
            // While under attack, the spawn is skipped without recording anything, so it is tried
            // again on the next call.
            if (underAttack(level, faction.id, center)) return;
            // first spawn -> immediately
            BuilderEntity nb = spawnBuilder(level, faction, center);
            if (nb != null) {
                rec.builderId = nb.m_20148_();
                rec.deadSinceTick = 0L;
                markDirty(level);
            }
            return;
        }

        // The first call that finds the builder dead only starts the respawn clock; a replacement
        // comes BUILDER_RESPAWN_TICKS later.
        if (rec.deadSinceTick == 0L) {
            // just died
            rec.deadSinceTick = now;
            markDirty(level);
            return;
        }

        // wait for respawn
        if (now - rec.deadSinceTick >= respawn) {
            // A failed spawn leaves deadSinceTick as it is, so every later call retries the spawn
            // at once.
            if (underAttack(level, faction.id, center)) return;
            BuilderEntity nb = spawnBuilder(level, faction, center);
            if (nb != null) {
                rec.builderId = nb.m_20148_();
                rec.deadSinceTick = 0L;
                markDirty(level);
            }
        }
    }

    private static boolean underAttack(ServerLevel level, String factionId, BlockPos center) {
        return VillageUnderAttack.isUnderAttack(level, factionId, center);
    }

    /** Live village builders near the center: owned by the fake owner, in the village's team,
     *  and not repairmen. */
    private static List<BuilderEntity> findVillageBuilders(ServerLevel level, VillageFaction faction, BlockPos center) {
        // The scan covers BUILDER_SCAN_RADIUS blocks from the center in every direction.
        AABB box = new AABB(center).m_82400_(BUILDER_SCAN_RADIUS);
        List<BuilderEntity> out = new ArrayList<>();
        for (BuilderEntity b : level.m_45976_(BuilderEntity.class, box)) {
            if (!b.m_213877_() && b.m_6084_()
                    && !VillageRepairManager.isRepairman(b)
                    && VillageFactionManager.FAKE_OWNER.equals(b.getOwnerUUID())) {
                Team t = b.m_5647_();
                if (t != null && faction.id.equals(t.m_5758_())) out.add(b);
            }
        }
        return out;
    }

    private static BuilderEntity spawnBuilder(ServerLevel level, VillageFaction faction, BlockPos center) {
        try {
            BuilderEntity b = ModEntityTypes.BUILDER.get().m_20615_(level);
            if (b == null) return null;
            // The spawn angle is drawn at random from 0 to 2π, so each builder appears at a
            // different point within BUILDER_SPAWN_RADIUS.
            BlockPos spot = VRSpawn.deploySpotAround(level, center, BUILDER_SPAWN_RADIUS, level.f_46441_.m_188500_() * Math.PI * 2.0);
            b.m_7678_(spot.m_123341_() + 0.5, spot.m_123342_(), spot.m_123343_() + 0.5, 0f, 0f);
            ForgeEventFactory.onFinalizeSpawn(b, level, level.m_6436_(spot), MobSpawnType.MOB_SUMMONED, null, null);
            b.setOwnerUUID(Optional.of(VillageFactionManager.FAKE_OWNER));
            b.setIsOwned(true);
            b.m_21530_();
            b.setFollowState(6);
            b.m_6593_(Component.m_237113_("Village Builder"));
            PlayerTeam team = level.m_6188_().m_83489_(faction.id);
            if (team != null) level.m_6188_().m_6546_(b.m_6302_(), team);
            // builder starts with tools: axe + shovel + pickaxe in its worker storage
            giveTools(b);
            level.m_7967_(b);
            return b;
        } catch (Throwable t) {
            return null;
        }
    }

    /** Tools a fresh builder carries in its worker storage: axe, shovel, pickaxe. */
    private static void giveTools(BuilderEntity b) {
        SimpleContainer inv = b.getInventory();
        addToStorage(inv, new ItemStack(Items.f_42385_));
        addToStorage(inv, new ItemStack(Items.f_42384_));
        addToStorage(inv, new ItemStack(Items.f_42386_));
    }

    // ==================== Helpers ====================

    /**
     * Teleports the builder once to the worksite — next to the nearest road cell of the city
     * plan if there is one, else around the area itself. Skipped while the builder is evacuating.
     */
    private static void nudgeBuilderToArea(ServerLevel level, BlockPos center, WorkerJob job, BuildArea area) {
        if (job.teleportedToArea) return;
        BuilderRecord rec = BUILDERS.get(center);
        if (rec == null || rec.builderId == null) return;
        Entity e = level.m_8791_(rec.builderId);
        if (!(e instanceof BuilderEntity builder)) return;
        // An evacuating builder is left where it is, and the flag stays unset, so the teleport is
        // tried again later.
        if (WorkerCombatEvacuation.isEvacuating(builder.m_20148_())) return;
        BlockPos areaPos = area.m_20183_();
        BlockPos roadCell = nearestRoadCell(center, areaPos);
        BlockPos base = roadCell != null ? roadCell : areaPos;
        // Next to a road the builder lands within 1 block of it; otherwise it lands within 3
        // blocks of the area.
        BlockPos spot = VRSpawn.deploySpotAround(level, base, roadCell != null ? 1.0 : 3.0,
                level.f_46441_.m_188500_() * Math.PI * 2.0);
        VRTeleport.hardTeleport(level, builder,
                spot.m_123341_() + 0.5, spot.m_123342_(), spot.m_123343_() + 0.5);
        // The teleport happens once per job; stall stage 1 and a builder replacement clear the
        // flag to allow another.
        job.teleportedToArea = true;
        markDirty(level);
    }

    /** Nearest point on any road segment of the village's city plan to the build site
     *  (at the site's Y); null without a plan or roads. */
    private static BlockPos nearestRoadCell(BlockPos center, BlockPos site) {
        CityPlan plan = planForCenter(center);
        if (plan == null || plan.roads.isEmpty()) return null;
        long best = Long.MAX_VALUE;
        BlockPos bestPos = null;
        for (RoadSegment seg : plan.roads) {
            if (seg.a == null || seg.b == null) continue;
            // The site is clamped into the segment's X/Z bounding box. For example, a segment from
            // (0, 0) to (20, 0) and a site at (5, 12) give (5, 0) at distance² 144.
            int cx = Mth.m_14045_(site.m_123341_(),
                    Math.min(seg.a.m_123341_(), seg.b.m_123341_()),
                    Math.max(seg.a.m_123341_(), seg.b.m_123341_()));
            int cz = Mth.m_14045_(site.m_123343_(),
                    Math.min(seg.a.m_123343_(), seg.b.m_123343_()),
                    Math.max(seg.a.m_123343_(), seg.b.m_123343_()));
            long dx = cx - site.m_123341_(), dz = cz - site.m_123343_();
            long d = dx * dx + dz * dz;
            // Strict < keeps the first segment on ties. The returned point takes the site's Y, not
            // the road's.
            if (d < best) { best = d; bestPos = new BlockPos(cx, site.m_123342_(), cz); }
        }
        return bestPos;
    }

    /** This plot's road connect point, if it has one. */
    private static BlockPos roadConnectFor(BlockPos center, BlockPos slot) {
        Plot p = plotForSlot(center, slot);
        return p != null ? p.roadConnect : null;
    }

    /** Mark the plot of this slot as built. */
    private static void markPlotBuilt(ServerLevel level, BlockPos center, BlockPos slot) {
        Plot plot = plotForSlot(center, slot);
        if (plot != null && !plot.built) {
            plot.built = true;
            CityPlanManager.setDirty(level);
        }
    }

    /** The city plot this build slot belongs to (null for manual slots). */
    @javax.annotation.Nullable
    private static Plot plotForSlot(BlockPos center, BlockPos slot) {
        CityPlan plan = CityPlanManager.getByCenter(center);
        if (plan == null || slot == null) return null;
        // Match on the anchor's X/Z only: the slot's Y may differ from the plot anchor's.
        for (Plot p : plan.plots) {
            // Only X and Z are compared, because the slot's Y can differ from the anchor's.
            if (p.anchor != null && p.anchor.m_123341_() == slot.m_123341_()
                    && p.anchor.m_123343_() == slot.m_123343_()) return p;
        }
        return null;
    }

    /** The city plan of a center. */
    @javax.annotation.Nullable
    private static CityPlan planForCenter(BlockPos center) {
        return CityPlanManager.getByCenter(center);
    }

    /** Stall detector + fallback ladder: as soon as the number of remaining
     *  blocks shrinks -> reset. Otherwise, past the configured milestones the
     *  builder is moved to the site, then the lowest layer is placed instantly,
     *  and finally the whole build is completed at once. */
    private static void checkBuildProgress(ServerLevel level, BlockPos center, WorkerJob job, BuildArea area) {
        int remaining = area.stackToPlace.size() + area.stackToPlaceMultiBlock.size();
        long now = level.m_46467_();
        // A count equal to or above the last one counts as no progress, so a queue that grows
        // again (for example after being re-armed) also lets the stall clock keep running. On the
        // very first check lastRemaining is -1, so the else branch only records the baseline.
        if (job.lastRemaining >= 0 && remaining >= job.lastRemaining) {
            // No progress -> check escalation
            job.lastRemaining = remaining;
            long stall = VRConfig.COMMON.BUILDER_STALL_TICKS.get();
            long stuck = now - job.lastProgressTick;

            // A village under attack is why the builder stopped — escalate nothing and
            // restart the stall clock.
            if (stuck >= stall) {
                VillageFaction owner = factionAtCenter(center);
                if (owner != null && underAttack(level, owner.id, center)) {
                    // Only the clock is restarted here; stallStage is kept, so escalation resumes
                    // from the stage already reached once the attack ends.
                    job.lastProgressTick = now;
                    return;
                }
            }

            // The stages fire at one, two and three stall periods after the last progress. With a
            // stall of 1200 ticks that is 60 s, 120 s and 180 s. Each stage returns, so at most
            // one stage runs per tick, and stallStage stops a stage from repeating.
            if (stuck >= stall && job.stallStage < 1) {
                // Stage 1: move the builder to the worksite again.
                job.stallStage = 1;
                job.teleportedToArea = false;
                nudgeBuilderToArea(level, center, job, area);
                // Re-arm an area that is not done but has empty queues.
                if (!area.isDone() && area.stackToPlace.isEmpty() && area.stackToPlaceMultiBlock.isEmpty()) {
                    area.setStartBuild(false);
                }
                markDirty(level);
                return;
            }
            if (stuck >= stall * 2 && job.stallStage < 2) {
                // Stage 2: place the lowest layer instantly.
                job.stallStage = 2;
                instantPlaceCurrentLayer(level, center, area);
                markDirty(level);
                return;
            }
            // Removing the area makes the next tick see it as gone, and that path runs the terrain
            // cleanup and the production-site registration.
            if (stuck >= stall * 3 && job.stallStage < 3) {
                // Stage 3: place everything at once and remove the BuildArea.
                job.stallStage = 3;
                area.setStartBuild(true);
                area.m_146870_();
                markDirty(level);
            }
        } else {
            // Progress (or first check) -> reset stall + fallback
            job.lastRemaining = remaining;
            // Any drop in the count puts the ladder back to stage 0, so a builder that is slow but
            // moving never gets rushed.
            job.lastProgressTick = now;
            job.stallStage = 0;
        }
    }

    /** Stage 2: place the entire lowest layer of the worksite instantly (loaded cells only). */
    private static void instantPlaceCurrentLayer(ServerLevel level, BlockPos center, BuildArea area) {
        if (area.stackToPlace.isEmpty()) return;
        // The lowest Y is taken over all queued blocks, including those in unloaded chunks; only
        // blocks in loaded chunks are placed.
        int minY = Integer.MAX_VALUE;
        for (BuildBlock bb : area.stackToPlace) minY = Math.min(minY, bb.getPos().m_123342_());
        int flags = 50;
        List<BlockPos> placed = new ArrayList<>();
        for (BuildBlock bb : new ArrayList<>(area.stackToPlace)) {
            BlockPos wp = bb.getPos();
            if (wp.m_123342_() != minY) continue;
            if (!level.m_7232_(wp.m_123341_() >> 4, wp.m_123343_() >> 4)) continue;
            level.m_7731_(wp, bb.getState(), flags);
            placed.add(wp);
        }
        // Entries are removed after the loop, which walks a copy of the queue. The multiblock
        // queue is not touched.
        for (BlockPos wp : placed) area.removeBuildBlockToPlace(wp);
        // Placed positions must also vanish from the break/free queues.
        if (!placed.isEmpty()) forgetMinedPositions(level, center, area, placed);
    }

    /** Removes queued breaks at {@code done} positions from the BuildArea and the
     *  builder's work goals (those cells now hold our blocks). */
    private static void forgetMinedPositions(ServerLevel level, BlockPos center, BuildArea area,
                                             List<BlockPos> done) {
        // A set lookup keeps each removeIf linear in the queue size.
        Set<BlockPos> s = new HashSet<>(done);
        area.stackToBreak.removeIf(s::contains);
        area.stackToFree.removeIf(s::contains);
        BuilderRecord rec = BUILDERS.get(center);
        if (rec == null || rec.builderId == null) return;
        Entity e = level.m_8791_(rec.builderId);
        if (!(e instanceof BuilderEntity builder)) return;
        for (WrappedGoal wg : builder.f_21345_.m_148105_()) {
            if (wg.m_26015_() instanceof BuilderWorkGoal g) {
                if (g.stackToBreak != null) g.stackToBreak.removeIf(s::contains);
                if (g.stackToFree != null) g.stackToFree.removeIf(s::contains);
                // The builder's current target is dropped when it now holds a placed block.
                if (g.blockPos != null && s.contains(g.blockPos)) g.blockPos = null; // current target is stale
            }
        }
    }

    /**
     * Re-stocks the builder of an active worksite from {@link WorkerJob#pending}.
     *
     * A replaced builder triggers a re-purchase of the remaining materials first. The builder
     * is kept fed and its own item requests are cleared. If the current layer's items are known,
     * everything else in storage is set aside into the pending list, and pending items for the
     * current layer are handed over first.
     *
     * @param area the worksite entity (for the current layer); null = no layer sorting
     */
    private static void topUpBuilder(ServerLevel level, BlockPos center, WorkerJob job, BuildArea area) {
        BuilderRecord rec = BUILDERS.get(center);
        if (rec == null || rec.builderId == null) return;
        Entity e = level.m_8791_(rec.builderId);
        if (!(e instanceof BuilderEntity builder)) return;
        UUID curBuilder = builder.m_20148_();
        if (job.builderId == null) {
            job.builderId = curBuilder;
        } else if (!job.builderId.equals(curBuilder)) {
            // Builder replaced: pay again for what this worksite still needs.
            if (!rebuyRemaining(level, center, job, area)) return;
            // The new builder is recorded only after a successful re-purchase. When the village
            // cannot pay, nothing is handed over, and the next tick tries again.
            job.builderId = curBuilder;
            job.teleportedToArea = false;
        }
        // Item requests are dropped because the materials come from pending, not from the builder
        // asking for them.
        if (!builder.neededItems.isEmpty()) builder.neededItems.clear();
        // Hunger below 80 is set to 100; if the call fails, the top-up still continues.
        try { if (builder.getHunger() < 80F) builder.setHunger(100F); } catch (Throwable ignored) { }
        builder.farmedItems = 0;
        builder.forcedDeposit = false;
        if (job.pending.isEmpty()) return;
        SimpleContainer inv = builder.getInventory();
        // Layer priority = what the current (lowest) layer needs.
        // Surplus = not needed by the current layer (indices 0..5 are left alone).
        Set<Item> priority = currentLayerItems(area);
        // The builder's items that the current layer does not use go back into pending. The sort
        // that follows is stable, so layer items move to the front and every other item keeps its
        // order.
        if (!priority.isEmpty()) {
            int size = inv.m_6643_();
            // Slots 0 to 5 are never touched here or in addToStorage.
            for (int slot = 6; slot < size; slot++) {
                ItemStack cur = inv.m_8020_(slot);
                if (!cur.m_41619_() && !priority.contains(cur.m_41720_())) {
                    job.pending.add(cur.m_41777_());      // set the surplus aside
                    inv.m_6836_(slot, ItemStack.f_41583_);
                }
            }
            inv.m_6596_();
            // current layer's items first
            job.pending.sort((a, b) -> Boolean.compare(
                    !priority.contains(a.m_41720_()), !priority.contains(b.m_41720_())));
        }
        boolean changed = false;
        // addToStorage shrinks the stack it is given, so each pending entry becomes its own
        // leftover. Entries that were fully stored turn empty and are removed afterwards.
        for (int i = 0; i < job.pending.size(); i++) {
            ItemStack left = addToStorage(inv, job.pending.get(i));
            job.pending.set(i, left);
            if (!left.m_41619_()) changed = true; // worker storage full -> rest comes next tick
        }
        // Empty stacks are removed afterwards, so the index loop above never has to shift entries.
        job.pending.removeIf(ItemStack::m_41619_);
        if (changed || !job.pending.isEmpty()) markDirty(level);
    }

    /** Item types of the current (lowest) worksite layer — these get priority in the
     *  inventory. Empty if the work area has no queue. */
    private static Set<Item> currentLayerItems(BuildArea area) {
        Set<Item> items = new HashSet<>();
        if (area == null || area.stackToPlace.isEmpty()) return items;
        int minY = Integer.MAX_VALUE;
        for (BuildBlock bb : area.stackToPlace) minY = Math.min(minY, bb.getPos().m_123342_());
        for (BuildBlock bb : area.stackToPlace) {
            if (bb.getPos().m_123342_() != minY) continue;
            Item it = BuildBlockParse.parseBlock(bb.getState().m_60734_()).getItem();
            if (it != null) items.add(it);
        }
        return items;
    }

    /** Packs {@code stack} into the builder's worker storage (slots 6..size), returns the leftover.
     *  First fill existing stacks of the same type, then empty slots. */
    private static ItemStack addToStorage(SimpleContainer inv, ItemStack stack) {
        if (stack == null || stack.m_41619_()) return ItemStack.f_41583_;
        int size = inv.m_6643_();
        // The first pass only merges into stacks of the same type. The second pass fills empty
        // slots, and each slot takes at most one max-size stack. For example, 100 cobblestone
        // become 64 and 36 in two empty slots.
        for (int slot = 6; slot < size && !stack.m_41619_(); slot++) { // stack onto existing stacks of the same type
            ItemStack cur = inv.m_8020_(slot);
            if (!cur.m_41619_() && ItemStack.m_150942_(cur, stack)) {
                int can = Math.min(stack.m_41613_(), cur.m_41741_() - cur.m_41613_());
                if (can > 0) { cur.m_41769_(can); stack.m_41774_(can); }
            }
        }
        for (int slot = 6; slot < size && !stack.m_41619_(); slot++) { // empty slots for the rest
            if (inv.m_8020_(slot).m_41619_()) {
                int n = Math.min(stack.m_41613_(), stack.m_41741_());
                inv.m_6836_(slot, stack.m_41620_(n));
            }
        }
        inv.m_6596_();
        // The caller's stack is modified in place; what remains of it is returned, or EMPTY when
        // everything fit.
        return stack.m_41619_() ? ItemStack.f_41583_ : stack;
    }

    /** Creates an already positioned + configured BuildArea for the chosen structure on the slot
     *  (not yet added to the level). */
    public static BuildArea createPositionedBuildArea(ServerLevel level, String factionId,
                                                       BlockPos slot, WorkerStructureProvider.Chosen chosen) {
        BuildArea ba = ModEntityTypes.BUILDAREA.get().m_20615_(level);
        if (ba == null) return null;
        int w = chosen.width;
        int h = chosen.height;
        int d = chosen.depth;
        // Ground floor one above the ground (or above the override height).
        int gy = chosen.groundOverride != Integer.MIN_VALUE
                ? chosen.groundOverride + 1
                : groundY(level, slot.m_123341_(), slot.m_123343_());
        // Offset the origin so the footprint is centered on the slot.
        int ox = slot.m_123341_() + (w - 1) / 2;
        int oz = slot.m_123343_() - (d - 1) / 2;
        // The origin sits (w-1)/2 along +X and (d-1)/2 along -Z from the slot. For w = 7 and d = 9
        // that is slot + (3, 0, -4).
        ba.m_7678_(ox + 0.5, gy + chosen.yOffset, oz + 0.5, 0f, 0f);

        ba.setWidthSize(w);
        ba.setHeightSize(h);
        ba.setDepthSize(d);
        ba.setFacing(Direction.SOUTH);
        ba.setStructureNBT(chosen.nbt);

        ba.setPlayerUUID(VillageFactionManager.FAKE_OWNER);
        VillageWorkAreas.mark(ba);
        // the worksite carries the village's MC team
        PlayerTeam team = level.m_6188_().m_83489_(factionId);
        if (team != null) ba.setTeamStringID(team.m_5758_());
        ba.setTeamAccess(true);
        return ba;
    }

    /**
     * Clears leftovers around a finished structure: within the structure's height and a
     * {@link #CLEANUP_MARGIN} band around its footprint, every cell that is not part of the
     * template loses trees (ground layer) or natural blocks (layers above). Then the columns
     * under the template's solid cells get a foundation.
     */
    private static void clearLeftoverTerrain(ServerLevel level, BlockPos origin,
                                             CompoundTag nbt, @javax.annotation.Nullable Direction facing) {
        // A template without a "blocks" list or with a non-positive size is skipped without any
        // change.
        if (origin == null || nbt == null || !nbt.m_128425_("blocks", 9)) return;

        int w = nbt.m_128451_("width");
        int h = nbt.m_128451_("height");
        int d = nbt.m_128451_("depth");
        if (w <= 0 || h <= 0 || d <= 0) return;

        if (facing == null) facing = Direction.SOUTH;
        Direction right = facing.m_122427_();

        // Cells owned by the template, and those of them that are solid right now.
        Set<Long> placed = new HashSet<>();
        Set<Long> solid = new HashSet<>();
        ListTag blocks = nbt.m_128437_("blocks", 10);
        for (int i = 0; i < blocks.size(); i++) {
            CompoundTag b = blocks.m_128728_(i);
            int nx = b.m_128451_("x"), ny = b.m_128451_("y"), nz = b.m_128451_("z");
            // Template cells map to world cells by going nz steps along the facing, (w-1)-nx steps
            // to its right, and ny up. With w = 7, nx = 0 lands 6 steps to the right.
            BlockPos p = origin.m_5484_(facing, nz).m_5484_(right, (w - 1) - nx).m_6630_(ny);
            placed.add(p.m_121878_());
            // Solidity is sampled before anything is cleared, and only in loaded chunks; these
            // cells decide which columns get a foundation.
            if (level.m_7232_(p.m_123341_() >> 4, p.m_123343_() >> 4)
                    && level.m_8055_(p).m_60838_(level, p)) {
                solid.add(p.m_121878_());
            }
        }

        int flags = 50;
        for (int yy = 0; yy < h; yy++) {
            // With the margin of 3 the sweep covers w + 6 by d + 6 columns. For a 7 × 9 footprint
            // that is 13 × 15.
            for (int rr = -CLEANUP_MARGIN; rr < w + CLEANUP_MARGIN; rr++) {
                for (int fz = -CLEANUP_MARGIN; fz < d + CLEANUP_MARGIN; fz++) {
                    BlockPos p = origin.m_5484_(facing, fz).m_5484_(right, (w - 1) - rr).m_6630_(yy);
                    if (placed.contains(p.m_121878_())) continue;   // part of our blocks: hands off
                    if (!level.m_7232_(p.m_123341_() >> 4, p.m_123343_() >> 4)) continue;
                    BlockState st = level.m_8055_(p);
                    if (st.m_60795_()) continue;                    // air: nothing to clear
                    Block bl = st.m_60734_();
                    // On the ground layer only trees are removed, so natural ground around the
                    // building stays; above it, every natural block outside the template is
                    // cleared.
                    boolean remove = yy == 0 ? RoadGround.isTree(st, bl) : RoadNaturalTag.isNatural(bl);
                    if (remove) {
                        level.m_7731_(p, Blocks.f_50016_.m_49966_(), flags);
                    }
                }
            }
        }

        fillFoundationUnder(level, origin, solid, w, h, d, facing, right, flags);
    }

    /** Before a worker build: removes natural blocks above the ground layer within the
     *  structure's volume and a {@link #CLEANUP_MARGIN} band around it. */
    private static void preClearBuildVolume(ServerLevel level, BlockPos origin, CompoundTag nbt, Direction facing) {
        if (origin == null || nbt == null || !nbt.m_128425_("blocks", 9)) return;
        int w = nbt.m_128451_("width");
        int h = nbt.m_128451_("height");
        int d = nbt.m_128451_("depth");
        if (w <= 0 || h <= 0 || d <= 0) return;
        if (facing == null) facing = Direction.SOUTH;
        Direction right = facing.m_122427_();
        int flags = 50;
        // Starting at yy = 1 leaves the ground layer as it is before the build.
        for (int yy = 1; yy < h; yy++) {
            for (int rr = -CLEANUP_MARGIN; rr < w + CLEANUP_MARGIN; rr++) {
                for (int fz = -CLEANUP_MARGIN; fz < d + CLEANUP_MARGIN; fz++) {
                    BlockPos p = origin.m_5484_(facing, fz).m_5484_(right, (w - 1) - rr).m_6630_(yy);
                    if (!level.m_7232_(p.m_123341_() >> 4, p.m_123343_() >> 4)) continue;
                    BlockState st = level.m_8055_(p);
                    if (!st.m_60795_() && RoadNaturalTag.isNatural(st.m_60734_())) {
                        level.m_7731_(p, Blocks.f_50016_.m_49966_(), flags);
                    }
                }
            }
        }
    }

    /** Fills up to {@link #FOUNDATION_MAX_DEPTH} blocks below the lowest solid template cell in
     *  every footprint column that has a solid cell, stopping at the first solid, non-replaceable
     *  block without fluid. */
    private static void fillFoundationUnder(ServerLevel level, BlockPos origin, Set<Long> solidCells, int width,
                                            int height, int depth, Direction facing, Direction right, int flags) {
        if (solidCells.isEmpty()) return;
        // baseY is the lowest solid template cell over the whole footprint, so every column is
        // filled from the same height downwards.
        int baseY = Integer.MAX_VALUE;
        for (long key : solidCells) {
            int y = BlockPos.m_122022_(key).m_123342_();
            if (y < baseY) baseY = y;
        }
        for (int rr = 0; rr < width; rr++) {
            for (int fz = 0; fz < depth; fz++) {
                BlockPos base = origin.m_5484_(facing, fz).m_5484_(right, width - 1 - rr);
                // Only the top of each column is checked for loading; the cells below lie in the
                // same chunk.
                if (!level.m_7232_(base.m_123341_() >> 4, base.m_123343_() >> 4)) continue;
                boolean hasSolid = false;
                for (int yy = 0; yy < height; yy++) {
                    if (solidCells.contains(base.m_6630_(yy).m_121878_())) {
                        hasSolid = true;
                        break;
                    }
                }
                if (!hasSolid) continue;
                Block fill = foundationBlockFor(level, base);
                for (int s = 1; s <= FOUNDATION_MAX_DEPTH; s++) {
                    BlockPos p = new BlockPos(base.m_123341_(), baseY - s, base.m_123343_());
                    BlockState st = level.m_8055_(p);
                    // Air, fluid or replaceable blocks are filled. The fill stops at the first
                    // other block, or after FOUNDATION_MAX_DEPTH blocks.
                    if (!st.m_60795_() && st.m_60819_().m_76178_() && !st.m_247087_()) break; // solid ground reached
                    level.m_7731_(p, fill.m_49966_(), flags);
                }
            }
        }
    }

    private static Block foundationBlockFor(ServerLevel level, BlockPos pos) {
        return TowerFoundation.foundationBlockFor(level, pos);
    }

    private static int groundY(ServerLevel level, int x, int z) {
        return RoadGround.surfaceYNoTrees(level, x, z) + 1;
    }

    private static void markDirty(ServerLevel level) {
        VillageBuilderSaveData.get(level).m_77762_();
    }
}
