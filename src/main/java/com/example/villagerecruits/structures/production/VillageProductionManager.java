package com.example.villagerecruits.structures.production;

import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.data.VillageProductionSaveData;
import com.example.villagerecruits.economy.materials.ResourceFamily;
import com.example.villagerecruits.economy.materials.VillageEquipmentStock;
import com.example.villagerecruits.economy.materials.VillageMaterialStock;
import com.example.villagerecruits.economy.materials.VillagePhysicalStock;
import com.example.villagerecruits.economy.materials.VillageWorkerRest;
import com.example.villagerecruits.events.WorkerCombatEvacuation;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.example.villagerecruits.npcgroups.VillageUnderAttack;
import com.example.villagerecruits.util.VRSpawn;
import com.example.villagerecruits.util.VRTeleport;
import com.example.villagerecruits.util.VillageWorkAreas;
import com.talhanation.workers.entities.AbstractWorkerEntity;
import com.talhanation.workers.entities.AnimalFarmerEntity;
import com.talhanation.workers.entities.FarmerEntity;
import com.talhanation.workers.entities.LumberjackEntity;
import com.talhanation.workers.entities.MinerEntity;
import com.talhanation.workers.entities.ai.DepositItemsToStorage;
import com.talhanation.workers.entities.ai.MinerWorkGoal;
import com.talhanation.workers.entities.workarea.AbstractWorkAreaEntity;
import com.talhanation.workers.entities.workarea.AnimalPenArea;
import com.talhanation.workers.entities.workarea.CropArea;
import com.talhanation.workers.entities.workarea.LumberArea;
import com.talhanation.workers.entities.workarea.MiningArea;
import com.talhanation.workers.entities.workarea.StorageArea;
import com.talhanation.workers.init.ModEntityTypes;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.WrappedGoal;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.entity.animal.Sheep;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.scores.PlayerTeam;
import net.minecraft.world.scores.Team;
import net.minecraftforge.event.ForgeEventFactory;

/**
 * Production sites of villages: registry plus per-tick upkeep (work areas, worker
 * respawn, chest conversion).
 *
 * <p>A Site is keyed by its anchor. Upkeep only runs while the anchor chunk is loaded;
 * the Site stores the UUIDs of its worker, work area and storage area.
 */
public final class VillageProductionManager {

    private VillageProductionManager() {}

    /** Live registry keyed by anchor. */
    public static final Map<BlockPos, Site> SITES = new HashMap<>();

    /** Clears the registry. */
    public static void reset() {
        SITES.clear();
    }

    // ===== Site =====

    public static final class Site {
        public String factionId;
        public BlockPos center;          // village center
        public BlockPos anchor;          // registry key + structure position
        public ProductionSubtype subtype;
        public UUID workerId;            // adopted/spawned worker entity
        public long workerDeadSince;     // game time the worker was first found missing; 0 = alive
        public UUID areaId;              // per-site work area entity
        public UUID storageId;           // per-site storage area entity
        public int rotationDeg = -1;     // footprint rotation (0/90/180/270); -1 = not yet detected
        public String structureKey;      // placed structure key; null = the subtype's default
        public int[] chestRel;           // chest {dx,dy,dz} from anchor; empty = resolved, none found; null = not yet resolved
        public long lastLoadedTick;      // game time of the last tick the site was loaded

        // --- runtime-only (not persisted) ---
        /** The worker rests because the village stock of its family is at the cap. */
        public transient boolean restingAtCap;
        /** The shaft goal attached to the miner; null while not resolved. */
        public transient VRMinerShaftGoal shaftGoal;
        /**
         * This is not saved and starts at 0, so the first conversion after a load runs
         * immediately.
         */
        public transient long lastConversionTick;
        /**
         * The last watched position and move time are only valid while watchInit is true.
         */
        public transient double lastWorkerX, lastWorkerZ;   // anti-stuck watchdog
        public transient long lastMoveTick;
        public transient boolean watchInit;
    }

    public static void registerSite(ServerLevel level, String factionId, BlockPos center, BlockPos anchor,
                                    ProductionSubtype subtype) {
        registerSite(level, factionId, center, anchor, subtype, -1);
    }

    /** @param rotationDeg known rotation to seed, or -1 to detect it later from the structure's chest. */
    public static void registerSite(ServerLevel level, String factionId, BlockPos center, BlockPos anchor,
                                    ProductionSubtype subtype, int rotationDeg) {
        registerSite(level, factionId, center, anchor, subtype, rotationDeg, null);
    }

    /** @param structureKey key of the placed structure stored on the site; null = the subtype's default. */
    public static void registerSite(ServerLevel level, String factionId, BlockPos center, BlockPos anchor,
                                    ProductionSubtype subtype, int rotationDeg, String structureKey) {
        if (factionId == null || center == null || anchor == null || subtype == null) return;
        BlockPos key = anchor.m_7949_();
        Site existing = SITES.get(key);
        // Registering the same subtype again only refreshes the site and keeps its worker, areas
        // and timers.
        if (existing != null && existing.subtype == subtype) {
            // Same site again: refresh owner and center, keep the rotation unless a new one is
            // given, and re-resolve the chest when the structure changed.
            existing.factionId = factionId;
            existing.center = center.m_7949_();
            // A negative rotation leaves the stored rotation as it is.
            if (rotationDeg >= 0) existing.rotationDeg = rotationDeg;
            if (structureKey != null && !structureKey.equals(existing.structureKey)) {
                existing.structureKey = structureKey;
                // A null chestRel makes the next loaded tick resolve the chest again. The rotation
                // is not reset here.
                existing.chestRel = null; // different structure -> re-resolve the chest
            }
            markDirty(level);
            return;
        }
        // A different subtype at the same anchor discards the old site's entities before the site
        // is replaced.
        if (existing != null) {
            // A different subtype replaces the old site: remove its entities first.
            discardSiteEntities(level, existing);
        }
        Site s = new Site();
        s.factionId = factionId;
        s.center = center.m_7949_();
        s.anchor = key;
        s.subtype = subtype;
        s.structureKey = structureKey;
        if (rotationDeg >= 0) s.rotationDeg = rotationDeg;
        // A new site has no workerId and workerDeadSince 0, so its first loaded tick spawns a
        // worker right away.
        SITES.put(key, s);
        markDirty(level);
    }

    private static void discardSiteEntities(ServerLevel level, Site site) {
        // Only entities the level can find right now are discarded. Anything not found is left in
        // the world.
        Entity worker = site.workerId != null ? level.m_8791_(site.workerId) : null;
        if (worker != null) worker.m_146870_();
        Entity area = site.areaId != null ? level.m_8791_(site.areaId) : null;
        if (area != null) area.m_146870_();
        Entity storage = site.storageId != null ? level.m_8791_(site.storageId) : null;
        if (storage != null) storage.m_146870_();
    }

    /** Sites owned by a faction (from the registry; valid regardless of chunk loading). */
    public static List<Site> sitesOf(String factionId) {
        List<Site> out = new ArrayList<>();
        if (factionId == null) return out;
        for (Site s : SITES.values()) if (factionId.equals(s.factionId)) out.add(s);
        return out;
    }

    /**
     * Every site registered under {@code oldOwner} whose {@code center} lies in the same
     * chunk as the given center becomes {@code newOwner}'s; its worker and areas move to
     * the new team.
     */
    public static void transferSitesNearCenter(ServerLevel level, String oldOwner, String newOwner, BlockPos center) {
        if (level == null || oldOwner == null || newOwner == null || center == null) return;
        if (oldOwner.equals(newOwner)) return;
        // When the new team does not exist, the worker's team is left alone and reconcileTeams
        // fixes it on a later loaded tick.
        PlayerTeam newTeam = level.m_6188_().m_83489_(newOwner);
        boolean changed = false;
        for (Site s : SITES.values()) {
            if (!oldOwner.equals(s.factionId)) continue;
            if (s.center == null || !sameVillageChunk(s.center, center)) continue;
            s.factionId = newOwner;
            changed = true;
            AbstractWorkerEntity w = liveWorker(level, s);
            if (w != null && newTeam != null) {
                level.m_6188_().m_6546_(w.m_6302_(), newTeam);
            }
            reassignAreaTeam(level, s.areaId, newOwner);
            reassignAreaTeam(level, s.storageId, newOwner);
        }
        if (changed) markDirty(level);
    }

    private static boolean sameVillageChunk(BlockPos a, BlockPos b) {
        if (a == null || b == null) return false;
        // Shifting by 4 gives the chunk coordinate. x = 20 and x = 31 are both chunk 1, and x = -1
        // is chunk -1 because the shift rounds negative values down.
        return (a.m_123341_() >> 4) == (b.m_123341_() >> 4) && (a.m_123343_() >> 4) == (b.m_123343_() >> 4);
    }

    private static void reassignAreaTeam(ServerLevel level, UUID areaId, String newOwner) {
        if (areaId == null) return;
        if (level.m_8791_(areaId) instanceof AbstractWorkAreaEntity a) {
            a.setTeamStringID(newOwner);
        }
    }

    /**
     * Self-heal: puts the worker into the team of the site's current owner and stamps the
     * same team on the work area and storage entities.
     */
    private static void reconcileTeams(ServerLevel level, Site site, VillageFaction faction,
                                       AbstractWorkerEntity worker) {
        if (faction == null) return;
        PlayerTeam team = level.m_6188_().m_83489_(faction.id);
        if (team == null) return;
        if (worker != null) {
            Team cur = worker.m_5647_();
            // Teams are compared by name, and a worker without a team is always moved into the
            // faction's team.
            if (cur == null || !faction.id.equals(cur.m_5758_())) {
                level.m_6188_().m_6546_(worker.m_6302_(), team);
            }
        }
        reconcileAreaTeam(level, site.areaId, faction.id);
        reconcileAreaTeam(level, site.storageId, faction.id);
    }

    private static void reconcileAreaTeam(ServerLevel level, UUID areaId, String factionId) {
        if (areaId == null) return;
        if (level.m_8791_(areaId) instanceof AbstractWorkAreaEntity a
                && !factionId.equals(a.getTeamStringID())) {
            a.setTeamStringID(factionId);
        }
    }

    /** True if the faction already runs a site of this exact subtype (any anchor). */
    public static boolean hasSiteOfSubtype(String factionId, ProductionSubtype subtype) {
        if (factionId == null || subtype == null) return false;
        for (Site s : SITES.values()) {
            if (factionId.equals(s.factionId) && s.subtype == subtype) return true;
        }
        return false;
    }

    // ===== Tick =====

    /** A site is loaded when its anchor is. */
    public static boolean isSiteLoaded(ServerLevel level, Site s) {
        return level.m_143340_(s.anchor);
    }

    public static boolean isVillageCenterLoaded(ServerLevel level, Site s) {
        return s.center != null && level.m_143340_(s.center);
    }

    public static void tick(ServerLevel level) {
        // This is fetched before the empty check, so it runs on every tick even when there are no
        // sites.
        VillageProductionSaveData.get(level);
        if (SITES.isEmpty()) return;
        final long now = level.m_46467_();
        // The loop runs over a snapshot of the values, so the registry can change during the pass
        // without a ConcurrentModificationException.
        for (Site site : new ArrayList<>(SITES.values())) {

            if (!isSiteLoaded(level, site)) continue; // dormant while the anchor chunk is unloaded

            // Every loaded site changes lastLoadedTick, so the save data is marked dirty on every
            // tick while any site is loaded.
            site.lastLoadedTick = now;
            markDirty(level);
            // Detection runs only once. detectRotation returns 0 when no rotation matches, so a
            // site without a chest is never probed again.
            if (site.rotationDeg < 0) {
                site.rotationDeg = detectRotation(level, site);
                markDirty(level);
            }

            // This comes after rotation detection because the chest offset depends on rotationDeg.
            // Resolved earlier, it would be computed at rotation 0 and then kept for good.
            resolveChestRel(level, site);

            // Measures the footprint so cachedFootprintSide can answer later.
            ProductionSiteGeometry.footprintSide(level, site.anchor, structureKeyOf(site));

            VillageFaction faction = resolveOwner(level, site);
            if (faction == null) continue;
            // The forge skip comes after resolveOwner, so a forge site's owner is still corrected
            // even though it gets no areas or worker.
            if (site.subtype == ProductionSubtype.FORGE) continue; // forge = structure only, no work system

            // Areas are ensured before the worker.
            ensureAreas(level, site, faction);
            ensureWorker(level, site, faction);

            AbstractWorkerEntity worker = liveWorker(level, site);
            reconcileTeams(level, site, faction, worker);

            if (worker != null) {
                if (site.subtype == ProductionSubtype.MINE && worker instanceof MinerEntity m) {
                    ensureShaftGoal(m, site);
                }
                // This must run before the deposit check below, which reads restingAtCap. The pen
                // override further down can still clear the flag afterwards, but only after the
                // deposit decision for this tick is made.
                updateCapRest(level, site, faction, worker);
                topUpWorker(worker, site);
                pinDepositTarget(level, site, worker);
                // Deposits are only forced while the worker isn't resting at the cap.
                if (!site.restingAtCap) forceDepositIfNeeded(worker, site);
                FarmerBreadDelivery.serve(level, site, worker, now);
                watchdog(level, site, worker, now);
            }

            // Pen animals are kept topped up whether or not a worker exists; an over-full pen
            // wakes a cap-resting worker so it slaughters.
            if (site.subtype == ProductionSubtype.WOOL) {
                int live = ensureAnimals(level, site, Sheep.class, EntityType.f_20520_,
                        VRConfig.COMMON.SHEEP_PER_PEN.get());
                // A cap-resting shepherd is woken only when the pen holds more sheep than
                // SHEEP_MAX_BEFORE_SLAUGHTER.
                overrideRestForSlaughter(worker, site, live, VRConfig.COMMON.SHEEP_MAX_BEFORE_SLAUGHTER.get());
            } else if (site.subtype == ProductionSubtype.COW) {
                // Cows are only topped up to half of COWS_PER_PEN, at least 1. The slaughter
                // override triggers above the full COWS_PER_PEN. With 6, the pen is kept at 3 and
                // slaughter is forced above 6.
                int live = ensureAnimals(level, site, Cow.class, EntityType.f_20557_,
                        Math.max(1, VRConfig.COMMON.COWS_PER_PEN.get() / 2));
                overrideRestForSlaughter(worker, site, live, VRConfig.COMMON.COWS_PER_PEN.get());
            }

            int interval = VRConfig.COMMON.CONVERSION_INTERVAL_TICKS.get();
            // lastConversionTick is not saved and starts at 0. The first loaded tick after a load
            // therefore converts at once, as soon as game time is at least the interval.
            if (now - site.lastConversionTick >= interval) {
                site.lastConversionTick = now;
                convertChests(level, site, faction);
            }
        }
    }

    /**
     * The stored faction is kept while it owns the center. Otherwise the first faction that owns
     * the center takes the site. If none does, the stored faction is returned anyway, and that is
     * null only when it no longer exists.
     */
    private static VillageFaction resolveOwner(ServerLevel level, Site site) {
        VillageFaction f = VillageFactionManager.getFaction(site.factionId);
        if (f != null && ownsCenter(f, site.center)) return f;
        for (VillageFaction cand : VillageFactionManager.getAllFactions()) {
            if (ownsCenter(cand, site.center)) {
                site.factionId = cand.id;
                markDirty(level);
                return cand;
            }
        }
        return f;
    }

    private static boolean ownsCenter(VillageFaction f, BlockPos center) {
        long key = VillageFaction.centerKey(center);
        if (f.center != null && VillageFaction.centerKey(f.center) == key) return true;
        if (f.additionalCenters != null) {
            for (BlockPos c : f.additionalCenters) {
                if (c != null && VillageFaction.centerKey(c) == key) return true;
            }
        }
        return false;
    }

    // ===== Work area & storage =====

    private static void ensureAreas(ServerLevel level, Site site, VillageFaction faction) {
        if (site.subtype == ProductionSubtype.MINE) {
            // Miners work the shaft, not a mining area — remove any left-over area.
            AbstractWorkAreaEntity stale = liveArea(level, site.areaId);
            // A left-over mining area is also searched for near the anchor, so one whose id was
            // lost is still removed.
            if (stale == null) stale = adoptArea(level, site, MiningArea.class);
            if (stale != null) stale.m_146870_();
            if (site.areaId != null) { site.areaId = null; markDirty(level); }
        } else {
            AbstractWorkAreaEntity area = liveArea(level, site.areaId);
            if (area == null) {
                // An existing unclaimed village area is adopted before a new one is spawned, so a
                // lost id does not lead to a second area.
                area = adoptArea(level, site, workAreaClass(site.subtype));
                if (area == null) area = spawnWorkArea(level, site, faction);
                if (area != null) {
                    site.areaId = area.m_20148_();
                    markDirty(level);
                }
            }
            // Heal the zone every tick: position, facing and size.
            if (area != null) {
                healAreaGeometry(level, area, site, workAreaHeight(site.subtype), true);
            }
        }
        AbstractWorkAreaEntity storage = liveArea(level, site.storageId);
        if (storage == null) {
            storage = adoptArea(level, site, StorageArea.class);
            if (storage == null) storage = spawnStorageArea(level, site, faction);
            if (storage != null) {
                site.storageId = storage.m_20148_();
                markDirty(level);
            }
        }
        // Heal the storage zone and make sure it accepts this subtype's storage type.
        if (storage != null) {
            healAreaGeometry(level, storage, site, STORAGE_AREA_HEIGHT, false);
            if (storage instanceof StorageArea sa) {
                StorageArea.StorageType want = storageType(site.subtype);
                if (!sa.getStorageTypes().contains(want)) {
                    // This replaces the whole type set with a single bit. An index of 2 gives the
                    // mask 4, and any other types are dropped.
                    sa.setStorageTypes(1 << want.getIndex());
                }
            }
        }
    }

    private static StorageArea.StorageType storageType(ProductionSubtype sub) {
        return switch (sub) {
            case LUMBER -> StorageArea.StorageType.LUMBERS;
            case MINE   -> StorageArea.StorageType.MINERS;
            case FARM   -> StorageArea.StorageType.FARMERS;
            default     -> StorageArea.StorageType.ANIMAL_FARMERS;
        };
    }

    private static int workAreaHeight(ProductionSubtype sub) {
        return sub == ProductionSubtype.LUMBER ? GENERIC_AREA_HEIGHT : 4;
    }

    private static AbstractWorkAreaEntity liveArea(ServerLevel level, UUID id) {
        if (id == null) return null;
        Entity e = level.m_8791_(id);
        return (e instanceof AbstractWorkAreaEntity a && !a.m_213877_()) ? a : null;
    }

    private static Class<? extends AbstractWorkAreaEntity> workAreaClass(ProductionSubtype sub) {
        return switch (sub) {
            case LUMBER -> LumberArea.class;
            case MINE   -> MiningArea.class;
            case FARM   -> CropArea.class;
            default     -> AnimalPenArea.class;
        };
    }

    /** Find an existing village area entity near the anchor not already claimed by another Site. */
    private static AbstractWorkAreaEntity adoptArea(ServerLevel level, Site site,
                                                    Class<? extends AbstractWorkAreaEntity> cls) {
        // The adoption box is the anchor block grown by 16 blocks horizontally and 40 vertically.
        AABB box = new AABB(site.anchor).m_82377_(16.0, 40.0, 16.0);
        for (AbstractWorkAreaEntity a : level.m_45976_(cls, box)) {
            if (a.m_213877_()) continue;
            if (!VillageWorkAreas.isVillageArea(a)) continue;
            // An area counts as claimed when any other site holds its id as either its work area
            // or its storage.
            if (isAreaOfAnotherSite(site, a.m_20148_())) continue;
            return a;
        }
        return null;
    }

    private static boolean isAreaOfAnotherSite(Site self, UUID areaId) {
        for (Site s : SITES.values()) {
            if (s == self) continue;
            if (areaId.equals(s.areaId) || areaId.equals(s.storageId)) return true;
        }
        return false;
    }

    /** Measured footprint side of the site's structure, else the subtype's schematic side. */
    private static int footprintSide(Site site) {
        Integer cached = ProductionSiteGeometry.cachedFootprintSide(structureKeyOf(site));
        if (cached != null) return cached;
        return generatedFootprintSide(site.subtype);
    }

    /** Cached schematic side per subtype. */
    private static final EnumMap<ProductionSubtype, Integer> FOOTPRINT_SIDE =
            new EnumMap<>(ProductionSubtype.class);

    /** Larger of the width and depth in the subtype's structure NBT, or 11 when there is no NBT. */
    private static int generatedFootprintSide(ProductionSubtype sub) {
        Integer cached = FOOTPRINT_SIDE.get(sub);
        if (cached != null) return cached;
        CompoundTag nbt = ProductionStructures.nbt(sub.structureKey);
        // The value is cached per subtype on first use and never refreshed.
        int side = nbt == null ? 11
                : Math.max(nbt.m_128451_("width"), nbt.m_128451_("depth"));
        FOOTPRINT_SIDE.put(sub, side);
        return side;
    }

    /** The site's structure key, else the subtype's. */
    private static String structureKeyOf(Site site) {
        return site.structureKey != null ? site.structureKey : site.subtype.structureKey;
    }

    /** The world chest position of a resolved site, or null when unresolved / chestless. */
    private static BlockPos siteChestPos(Site site) {
        // NO_CHEST has length 0, so a chestless site yields null here, just like an unresolved
        // one.
        if (site.chestRel == null || site.chestRel.length != 3) return null;
        return site.anchor.m_7918_(site.chestRel[0], site.chestRel[1], site.chestRel[2]);
    }

    /** Locates and stores the chest offset once per site. A structure without a chest
     *  caches {@link #NO_CHEST} so the lookup isn't repeated. */
    private static void resolveChestRel(ServerLevel level, Site site) {
        if (site.chestRel != null) return;
        BlockPos p = ProductionSiteGeometry.chestPos(level, site.anchor,
                structureKeyOf(site), Math.max(site.rotationDeg, 0));
        // A chestless structure stores NO_CHEST, which is not null, so the lookup is not repeated
        // until registerSite resets chestRel.
        site.chestRel = p == null ? NO_CHEST
                : new int[]{p.m_123341_() - site.anchor.m_123341_(),
                            p.m_123342_() - site.anchor.m_123342_(),
                            p.m_123343_() - site.anchor.m_123343_()};
        markDirty(level);
    }

    /** Resolved marker: no chest found. */
    private static final int[] NO_CHEST = new int[0];
    /** Largest side of a FARM work zone. */
    private static final int FARM_FIELD_SIDE = 9;
    /** Miners deposit after this many times the configured deposit threshold. */
    private static final int MINER_DEPOSIT_MULTIPLIER = 8;
    /** Horizontal reach of the search for strayed pen animals around the pen. */
    private static final int PEN_RECAPTURE_RADIUS = 32;
    /** Most animals culled per tick above the hard cap. */
    private static final int ANIMAL_CULL_PER_TICK = 12;
    /** Prefix of the per-pen tag put on penned animals. */
    public static final String PEN_TAG_PREFIX = "vr_pen_";

    /** First rotation whose expected chest position holds a chest; 0 if none does. */
    private static int detectRotation(ServerLevel level, Site site) {
        String key = structureKeyOf(site);
        // Rotations are tried as 0, 90, 180 and 270, and the first match wins.
        for (int deg = 0; deg < 360; deg += 90) {
            BlockPos p = ProductionSiteGeometry.chestPos(level, site.anchor, key, deg);
            if (p != null && level.m_8055_(p).m_60713_(Blocks.f_50087_)) return deg;
        }
        return 0;
    }

    /** The site's facing from its rotation: 0° is east, each 90° turns clockwise. */
    private static Direction areaFacing(Site site) {
        Direction f = Direction.EAST;
        // A rotation of -1 counts as 0. 270 gives three turns from EAST.
        int quarters = Math.max(site.rotationDeg, 0) / 90;
        for (int i = 0; i < quarters; i++) f = f.m_122427_();
        return f;
    }

    /** Chest positions of every site of the village at {@code center}. */
    public static List<BlockPos> depositChestsOf(BlockPos center) {
        List<BlockPos> out = new ArrayList<>();
        if (center == null) return out;
        long key = VillageFaction.centerKey(center);
        for (Site s : SITES.values()) {
            if (s.center == null || VillageFaction.centerKey(s.center) != key) continue;
            BlockPos chest = siteChestPos(s);
            if (chest != null) out.add(chest);
        }
        return out;
    }

    /** Height of a site's storage zone. */
    private static final int STORAGE_AREA_HEIGHT = 4;
    /** Taller work-zone height. */
    private static final int GENERIC_AREA_HEIGHT = 8;
    /** Radius around the anchor searched for the site's workers. */
    private static final double ADOPT_SCAN_RADIUS = 48.0;
    /** Distance from the anchor at which workers are placed. */
    private static final int WORKER_SPAWN_RADIUS = 3;

    /** Sets position, facing and size of a zone: the declared work box when the structure has one,
     *  else a square at the chest, else a square over the footprint. */
    private static void applyAreaGeometry(ServerLevel level, AbstractWorkAreaEntity a, Site site,
                                          int height, boolean workArea) {
        int[] box = workArea ? declaredArea(level, site) : null;
        if (box != null) {
            // box = {minX, minY, minZ, maxX, maxY, maxZ}: the zone starts at the min corner facing east.
            a.setFacing(Direction.EAST);
            a.m_6034_(box[0] + 0.5, areaBaseY(site, box[1], workArea), box[2] + 0.5);
            // The box corners are inclusive, so minX 2 and maxX 8 give a depth of 7.
            a.setDepthSize(box[3] - box[0] + 1);   // x span
            a.setWidthSize(box[5] - box[2] + 1);   // z span
            // The height is at least 1, even if the box's max Y lies below its min Y.
            a.setHeightSize(Math.max(1, box[4] - box[1] + 1));
            a.area = null;
            return;
        }
        int side = footprintSide(site);
        BlockPos chest = siteChestPos(site);
        if (chest != null) {
            // Square inside the fence, starting at the chest and turned with the site.
            int fenced = deducedAreaSide(site, side, workArea);
            a.setFacing(areaFacing(site));
            a.m_6034_(chest.m_123341_() + 0.5, areaBaseY(site, site.anchor.m_123342_(), workArea),
                    chest.m_123343_() + 0.5);
            a.setWidthSize(fenced);
            a.setDepthSize(fenced);
        } else {
            // For a side of 11, half is 5. The zone starts at anchor x + 5, z - 5, faces SOUTH and
            // is 11 by 11.
            int half = (side - 1) / 2; // no chest: a square covering the whole footprint
            a.setFacing(Direction.SOUTH);
            a.m_6034_(site.anchor.m_123341_() + half + 0.5, areaBaseY(site, site.anchor.m_123342_(), workArea),
                    site.anchor.m_123343_() - half + 0.5);
            a.setWidthSize(side);
            a.setDepthSize(side);
        }
        a.setHeightSize(height);
        a.area = null;
    }

    /** Zone side inside the fence: the footprint side minus 4; farm work zones are capped at
     *  {@link #FARM_FIELD_SIDE}. */
    private static int deducedAreaSide(Site site, int footprintSide, boolean workArea) {
        // A side of 11 gives 7. A farm work zone with side 15 gives 11 and is capped to 9.
        int fenced = footprintSide - 4;
        if (workArea && site.subtype == ProductionSubtype.FARM) return Math.min(fenced, FARM_FIELD_SIDE);
        return fenced;
    }

    /** Base Y of a zone; farm work zones sit one block above the floor. */
    private static double areaBaseY(Site site, int floorY, boolean workArea) {
        return (workArea && site.subtype == ProductionSubtype.FARM) ? floorY + 1 : floorY;
    }

    /** Re-applies the geometry when the zone's position, facing or size differ from what the site expects. */
    private static void healAreaGeometry(ServerLevel level, AbstractWorkAreaEntity a, Site site,
                                         int height, boolean workArea) {
        int[] box = workArea ? declaredArea(level, site) : null;
        if (box != null) {
            BlockPos q = a.m_20183_();
            // Only x, z, facing, depth and width are compared. A different Y or height alone never
            // triggers a re-apply.
            if (q.m_123341_() != box[0] || q.m_123343_() != box[2]
                    || a.getFacing() != Direction.EAST
                    || a.getDepthSize() != box[3] - box[0] + 1
                    || a.getWidthSize() != box[5] - box[2] + 1) {
                applyAreaGeometry(level, a, site, height, workArea);
            }
            return;
        }
        BlockPos chest = siteChestPos(site);
        // A chestless site with no declared box is never healed. Its zone keeps the geometry it
        // was spawned with.
        if (chest == null) return;
        BlockPos p = a.m_20183_();
        int expected = deducedAreaSide(site, footprintSide(site), workArea);
        if (p.m_123341_() != chest.m_123341_() || p.m_123343_() != chest.m_123343_()
                || a.getFacing() != areaFacing(site)
                || a.getWidthSize() != expected || a.getDepthSize() != expected) {
            applyAreaGeometry(level, a, site, height, workArea);
        }
    }

    /** The work box the structure declares at the site's rotation, or null. */
    private static int[] declaredArea(ServerLevel level, Site site) {
        // An undetected rotation of -1 is treated as 0.
        return ProductionSiteGeometry.areaBox(level, site.anchor, structureKeyOf(site),
                Math.max(site.rotationDeg, 0));
    }

    /** Spawns and configures the site's work area; mines get none. */
    private static AbstractWorkAreaEntity spawnWorkArea(ServerLevel level, Site site, VillageFaction faction) {
        if (site.subtype == ProductionSubtype.MINE) return null; // miners work the shaft, not an area
        try {
            AbstractWorkAreaEntity e;
            switch (site.subtype) {
                case LUMBER -> {
                    LumberArea la = ModEntityTypes.LUMBERAREA.get().m_20615_(level);
                    if (la == null) return null;
                    la.setReplant(true);
                    la.setSaplingStack(new ItemStack(Items.f_42799_));
                    la.setShearLeaves(false);
                    la.setStripLogs(false);
                    e = la;
                }
                case FARM -> {
                    CropArea ca = ModEntityTypes.CROPAREA.get().m_20615_(level);
                    if (ca == null) return null;
                    ca.setSeedStack(new ItemStack(Items.f_42404_));
                    ca.updateType();
                    e = ca;
                }
                case COW -> {
                    AnimalPenArea pa = ModEntityTypes.ANIMAL_PEN_AREA.get().m_20615_(level);
                    if (pa == null) return null;
                    pa.setAnimalType(AnimalPenArea.AnimalTypes.COW);
                    pa.setSpecial(true);
                    pa.setBreed(true);
                    pa.setSlaughter(true);
                    // A pen's maximum animals is at least 2.
                    pa.setMaxAnimals(Math.max(2, VRConfig.COMMON.COWS_PER_PEN.get()));
                    e = pa;
                }
                default -> {
                    AnimalPenArea pa = ModEntityTypes.ANIMAL_PEN_AREA.get().m_20615_(level);
                    if (pa == null) return null;
                    pa.setAnimalType(AnimalPenArea.AnimalTypes.SHEEP);
                    pa.setSpecial(true);
                    pa.setBreed(true);
                    pa.setSlaughter(true);
                    pa.setMaxAnimals(Math.max(2, VRConfig.COMMON.SHEEP_MAX_BEFORE_SLAUGHTER.get()));
                    e = pa;
                }
            }
            applyAreaGeometry(level, e, site, workAreaHeight(site.subtype), true);
            configureAreaOwnership(level, e, site, faction);
            level.m_7967_(e);
            return e;
        } catch (Throwable t) {
            return null;
        }
    }

    /** Spawns the site's storage zone, typed for the subtype's workers. */
    private static AbstractWorkAreaEntity spawnStorageArea(ServerLevel level, Site site, VillageFaction faction) {
        try {
            StorageArea sa = ModEntityTypes.STORAGEAREA.get().m_20615_(level);
            if (sa == null) return null;
            applyAreaGeometry(level, sa, site, STORAGE_AREA_HEIGHT, false);
            sa.setStorageTypes(1 << storageType(site.subtype).getIndex());
            configureAreaOwnership(level, sa, site, faction);
            level.m_7967_(sa);
            return sa;
        } catch (Throwable t) {
            return null;
        }
    }

    /** Marks a site zone as the village's: fake owner, village team, team access and the village-area flag. */
    private static void configureAreaOwnership(ServerLevel level, AbstractWorkAreaEntity a, Site site,
                                               VillageFaction faction) {
        a.setPlayerUUID(VillageFactionManager.FAKE_OWNER);
        a.setPlayerName("Village");
        a.setTeamStringID(faction.id);
        a.setTeamAccess(true);
        VillageWorkAreas.mark(a);
    }

    // ===== Worker =====

    private static Class<? extends AbstractWorkerEntity> workerClass(ProductionSubtype sub) {
        return switch (sub) {
            case LUMBER -> LumberjackEntity.class;
            case MINE   -> MinerEntity.class;
            case FARM   -> FarmerEntity.class;
            default     -> AnimalFarmerEntity.class;
        };
    }

    private static AbstractWorkerEntity liveWorker(ServerLevel level, Site site) {
        if (site.workerId == null) return null;
        Entity e = level.m_8791_(site.workerId);
        // A live entity of the wrong worker class counts as no worker.
        return (e instanceof AbstractWorkerEntity w && w.m_6084_() && !w.m_213877_()
                && workerClass(site.subtype).isInstance(w)) ? w : null;
    }

    private static void ensureWorker(ServerLevel level, Site site, VillageFaction faction) {
        AbstractWorkerEntity alive = liveWorker(level, site);

        // The tracked id may be stale, so also look for site workers near the anchor and
        // adopt one.
        List<AbstractWorkerEntity> nearby = findSiteWorkers(level, site, faction);
        // A worker is only adopted when the tracked one is not live. The first match in the scan
        // wins.
        if (alive == null && !nearby.isEmpty()) {
            AbstractWorkerEntity adopt = nearby.get(0);
            site.workerId = adopt.m_20148_();
            site.workerDeadSince = 0L;
            markDirty(level);
            alive = adopt;
        }
        // Duplicates beyond the tracked/adopted one are removed so a site keeps exactly one worker.
        if (nearby.size() > 1) {
            UUID keep = site.workerId != null ? site.workerId : nearby.get(0).m_20148_();
            for (AbstractWorkerEntity w : nearby) {
                if (!w.m_20148_().equals(keep)) w.m_146870_();
            }
        }

        if (alive != null) {
            if (site.workerDeadSince != 0L) { site.workerDeadSince = 0L; markDirty(level); }
            return;
        }

        final long now = level.m_46467_();
        final int interval = VRConfig.COMMON.BUILDER_RESPAWN_TICKS.get();

        // workerId null together with workerDeadSince 0 means the site never had a worker, so it
        // spawns at once. Under attack it just returns without starting the respawn wait.
        if (site.workerId == null && site.workerDeadSince == 0L) {
            // Site never had a worker: spawn one right away.
            if (underAttack(level, site, faction)) return; // never spawn into an attack
            spawnWorkerFor(level, site, faction);
            return;
        }
        // The first tick a tracked worker is missing only records the time. A spawn can come at
        // the earliest BUILDER_RESPAWN_TICKS later.
        if (site.workerDeadSince == 0L) {
            // Tracked worker just went missing: start the respawn wait, keep workerId so it
            // can still be found again.
            site.workerDeadSince = now;
            markDirty(level);
            return;
        }
        // A spawn that fails leaves workerDeadSince set, so every later tick past the wait tries
        // again.
        if (now - site.workerDeadSince >= interval) {
            if (underAttack(level, site, faction)) return; // never spawn into an attack
            spawnWorkerFor(level, site, faction);
        }
        // else still within the respawn wait
    }

    /** Live workers of this subtype near the anchor, owned by the fake owner, in the village's
     *  team and not tracked by another site. */
    private static List<AbstractWorkerEntity> findSiteWorkers(ServerLevel level, Site site,
                                                              VillageFaction faction) {
        AABB box = new AABB(site.anchor).m_82400_(ADOPT_SCAN_RADIUS);
        List<AbstractWorkerEntity> out = new ArrayList<>();
        for (AbstractWorkerEntity w : level.m_45976_(workerClass(site.subtype), box)) {
            if (w.m_213877_() || !w.m_6084_()) continue;
            // Only workers owned by the village's fake owner and already in the faction's team are
            // adopted. Player workers nearby are never taken.
            if (!VillageFactionManager.FAKE_OWNER.equals(w.getOwnerUUID())) continue;
            Team t = w.m_5647_();
            if (t == null || !faction.id.equals(t.m_5758_())) continue;
            if (isWorkerOfAnotherSite(site, w.m_20148_())) continue;
            out.add(w);
        }
        return out;
    }

    /** Don't adopt a worker another site tracks. */
    private static boolean isWorkerOfAnotherSite(Site self, UUID workerId) {
        for (Site s : SITES.values()) {
            if (s == self) continue;
            if (workerId.equals(s.workerId)) return true;
        }
        return false;
    }

    /** True while the site's village is under attack; suppresses worker spawning. */
    private static boolean underAttack(ServerLevel level, Site site, VillageFaction faction) {
        // Without a center, the attack check uses the anchor.
        BlockPos c = site.center != null ? site.center : site.anchor;
        return VillageUnderAttack.isUnderAttack(level, faction.id, c);
    }

    private static void spawnWorkerFor(ServerLevel level, Site site, VillageFaction faction) {
        // Any failure, including an exception after the entity was added to the world, leaves the
        // site fields unchanged and is swallowed.
        try {
            EntityType<? extends AbstractWorkerEntity> type;
            String name;
            switch (site.subtype) {
                case LUMBER -> { type = ModEntityTypes.LUMBERJACK.get(); name = "Village Lumberjack"; }
                case MINE   -> { type = ModEntityTypes.MINER.get();       name = "Village Miner"; }
                case FARM   -> { type = ModEntityTypes.FARMER.get();      name = "Village Farmer"; }
                case COW    -> { type = ModEntityTypes.ANIMAL_FARMER.get(); name = "Village Rancher"; }
                default     -> { type = ModEntityTypes.ANIMAL_FARMER.get(); name = "Village Shepherd"; }
            }
            AbstractWorkerEntity w = type.m_20615_(level);
            if (w == null) return;

            // Place the worker a few blocks from the anchor in a random direction.
            BlockPos spot = VRSpawn.deploySpotAround(level, site.anchor, WORKER_SPAWN_RADIUS,
                    level.f_46441_.m_188500_() * Math.PI * 2.0);
            w.m_7678_(spot.m_123341_() + 0.5, spot.m_123342_(), spot.m_123343_() + 0.5, 0f, 0f);
            // The spawn is finalized before ownership, name and team are set, so these values win
            // over anything the finalize step assigns.
            ForgeEventFactory.onFinalizeSpawn(w, level, level.m_6436_(spot), MobSpawnType.MOB_SUMMONED, null, null);

            w.setOwnerUUID(Optional.of(VillageFactionManager.FAKE_OWNER));
            w.setIsOwned(true);
            w.m_21530_();

            w.setFollowState(6); // wander

            w.m_6593_(Component.m_237113_(name));

            PlayerTeam team = level.m_6188_().m_83489_(faction.id);
            if (team != null) level.m_6188_().m_6546_(w.m_6302_(), team);

            giveSupplies(w, site.subtype);

            // The worker is added to the world before its id is recorded on the site.
            level.m_7967_(w);
            site.workerId = w.m_20148_();
            site.workerDeadSince = 0L;
            markDirty(level);
        } catch (Throwable t) {
        }
    }

    /** Sets up the shaft goal for the site's anchor (idempotent) and removes the stock
     *  miner goal and shaft goals of other anchors. */
    private static void ensureShaftGoal(MinerEntity m, Site site) {
        VRMinerShaftGoal existing = null;
        List<Goal> toRemove = new ArrayList<>();
        for (WrappedGoal wrapped : m.f_21345_.m_148105_()) {
            Goal g = wrapped.m_26015_();

            // The stock miner goal is removed so the shaft goal works alone.
            if (g instanceof MinerWorkGoal) {
                toRemove.add(g);
                continue;
            }

            if (g instanceof VRMinerShaftGoal sg) {
                // Only the first shaft goal for this anchor is kept. Any second one for the same
                // anchor is removed like a stale one.
                if (sg.anchor.equals(site.anchor) && existing == null) {
                    existing = sg;
                } else {
                    toRemove.add(g);   // stale anchor OR second shaft goal
                }
            }
        }
        // Goals are removed after the loop, not inside it, so the goal collection is not changed
        // while it is being iterated.
        for (Goal g : toRemove) m.f_21345_.m_25363_(g);

        if (existing == null) {
            existing = new VRMinerShaftGoal(m, site.anchor);
            // The shaft goal is added at priority 0.
            m.f_21345_.m_25352_(0, existing);
        }
        site.shaftGoal = existing;
    }

    /** Points the worker's deposits at the site's storage zone while the site chest has a free
     *  slot; otherwise releases a pin on that zone. */
    private static void pinDepositTarget(ServerLevel level, Site site, AbstractWorkerEntity w) {
        if (site.storageId == null) return;
        BlockPos chest = siteChestPos(site);
        boolean chestUsable = false;
        // The chest only counts as usable when it has a fully empty slot. Partly filled stacks
        // with room left do not count.
        if (chest != null && level.m_7702_(chest) instanceof Container c) {
            for (int i = 0; i < c.m_6643_(); i++) {
                if (c.m_8020_(i).m_41619_()) { chestUsable = true; break; }
            }
        }
        if (!chestUsable) {
            // The pin is only released when it points at this site's storage, so a target set
            // elsewhere is kept.
            if (site.storageId.equals(w.lastStorage)) w.lastStorage = null;
            return;
        }
        w.lastStorage = site.storageId;
        for (WrappedGoal wrapped : w.f_21345_.m_148105_()) {
            if (!(wrapped.m_26015_() instanceof DepositItemsToStorage d)) continue;
            // Only this site's storage zone stays a candidate.
            d.storageAreaStack.removeIf(a -> a == null || !site.storageId.equals(a.m_20148_()));
            // A deposit heading elsewhere is sent back to storage selection, unless it already
            // reached the chest-opening state.
            boolean wrongTarget = d.storageArea != null && !site.storageId.equals(d.storageArea.m_20148_());
            // This relies on the declaration order of DepositItemsToStorage.State. Every state
            // declared before OPEN_CHEST counts as not yet at the chest.
            boolean beforeChestOpen = d.state != null
                    && d.state.ordinal() < DepositItemsToStorage.State.OPEN_CHEST.ordinal();
            if (wrongTarget && beforeChestOpen) {
                d.setState(DepositItemsToStorage.State.SELECT_STORAGE);
            }
            // Only the first deposit goal found is adjusted.
            break;
        }
    }

    /** Forces a deposit: miners once the shaft yield reaches {@link #MINER_DEPOSIT_MULTIPLIER}
     *  times the threshold or no storage slot is free, other workers once their farmed items
     *  reach the threshold. */
    private static void forceDepositIfNeeded(AbstractWorkerEntity w, Site site) {
        int threshold = VRConfig.COMMON.WORKER_DEPOSIT_THRESHOLD.get();
        if (site.subtype == ProductionSubtype.MINE) {
            VRMinerShaftGoal g = site.shaftGoal;
            if (g == null) return;
            // While a forced deposit is running, nothing is counted or armed.
            if (w.forcedDeposit) return;   // a deposit is already running
            // depositArmed marks a deposit this code started. Once forcedDeposit has dropped back
            // to false, that deposit is over and the shaft yield count restarts at 0.
            if (g.depositArmed) {
                // The armed deposit is over: count the yield afresh.
                g.depositArmed = false;
                g.farmedCount = 0;
            }
            // With a threshold of 16, a miner deposits at 16 × 8 = 128 shaft items, or earlier
            // when no storage slot from 6 up is empty.
            if (g.farmedCount >= threshold * MINER_DEPOSIT_MULTIPLIER || !hasFreeStorageSlot(w)) {
                w.forcedDeposit = true;
                g.depositArmed = true;
            }
        } else if (!w.forcedDeposit && w.farmedItems >= threshold) {
            w.forcedDeposit = true;
        }
    }

    /** True if any of the worker's storage slots (6+) is empty. */
    private static boolean hasFreeStorageSlot(AbstractWorkerEntity w) {
        SimpleContainer inv = w.getInventory();
        // Slots 0 to 5 are not storage and are not counted.
        for (int i = 6; i < inv.m_6643_(); i++) {
            if (inv.m_8020_(i).m_41619_()) return true;
        }
        return false;
    }

    private static void giveSupplies(AbstractWorkerEntity w, ProductionSubtype sub) {
        switch (sub) {
            case LUMBER -> {
                addToStorage(w.getInventory(), new ItemStack(Items.f_42386_));
                addToStorage(w.getInventory(), new ItemStack(Items.f_42799_, 8));
            }
            case MINE -> {
                addToStorage(w.getInventory(), new ItemStack(Items.f_42385_));
                addToStorage(w.getInventory(), new ItemStack(Items.f_42000_, 16));
            }
            case FARM -> {
                addToStorage(w.getInventory(), new ItemStack(Items.f_42387_));
                addToStorage(w.getInventory(), new ItemStack(Items.f_42404_, 16));
                addToStorage(w.getInventory(), new ItemStack(Items.f_42447_));
            }
            case COW -> {
                addToStorage(w.getInventory(), new ItemStack(Items.f_42386_));
                addToStorage(w.getInventory(), new ItemStack(Items.f_42405_, 16));
                addToStorage(w.getInventory(), new ItemStack(Items.f_42446_));
            }
            default -> {
                addToStorage(w.getInventory(), new ItemStack(Items.f_42574_));
                addToStorage(w.getInventory(), new ItemStack(Items.f_42405_, 16));
                addToStorage(w.getInventory(), new ItemStack(Items.f_42386_));
            }
        }
    }

    /** Rests the worker while the village stock of its family is at the cap, until it falls to 90%. */
    private static void updateCapRest(ServerLevel level, Site site, VillageFaction faction,
                                      AbstractWorkerEntity worker) {
        ResourceFamily fam = site.subtype.family;
        // Miners never rest at the cap, and neither do subtypes without a family. Their rest flag
        // is cleared on every tick so that a flag set earlier cannot linger.
        if (fam == null || site.subtype == ProductionSubtype.MINE) {
            // Miners and family-less subtypes never rest at the cap.
            site.restingAtCap = false;
            VillageWorkerRest.setResting(worker.m_20148_(), false);
            return;
        }
        int cap = VillageMaterialStock.capFor(level, faction);
        int cur = VillageMaterialStock.get(faction, fam);
        // This is a hysteresis. Resting starts when the stock reaches the cap and only ends once
        // it falls to 90% or below. With cap 1000, the worker rests from 1000 and resumes at 900.
        boolean rest = site.restingAtCap ? cur > (int) (cap * 0.90) : cur >= cap;
        site.restingAtCap = rest;
        VillageWorkerRest.setResting(worker.m_20148_(), rest);
    }

    private static void overrideRestForSlaughter(AbstractWorkerEntity worker, Site site,
                                                 int liveAnimals, int maxAnimals) {
        // The override only applies to a worker that is currently resting at the cap.
        if (worker == null || !site.restingAtCap) return;
        if (liveAnimals <= maxAnimals) return;
        // The pen is over-full: the worker must slaughter even at the cap.
        site.restingAtCap = false;
        VillageWorkerRest.setResting(worker.m_20148_(), false);
    }

    /** Clears the worker's needed items, feeds it and restocks missing tools and supplies. */
    private static void topUpWorker(AbstractWorkerEntity w, Site site) {
        // Each step is guarded on its own, so a failure in one does not skip the other or the
        // restock.
        try { w.neededItems.clear(); } catch (Throwable ignored) {}
        try {
            // Hunger is only refilled once it drops below 80, and then it is set to 100.
            if (w.getHunger() < 80.0F) w.setHunger(100.0F);
        } catch (Throwable ignored) {}
        var inv = w.getInventory();
        switch (site.subtype) {
            case LUMBER -> {
                if (countItem(inv, Items.f_42386_) == 0) addToStorage(inv, new ItemStack(Items.f_42386_));
                if (countItem(inv, Items.f_42799_) == 0) addToStorage(inv, new ItemStack(Items.f_42799_, 8));
            }
            case MINE -> {
                if (countItem(inv, Items.f_42385_) == 0) addToStorage(inv, new ItemStack(Items.f_42385_));
                if (countItem(inv, Items.f_42000_) == 0) addToStorage(inv, new ItemStack(Items.f_42000_, 16));
                // The miner also gets a third supply restocked here that giveSupplies does not
                // hand out.
                if (countItem(inv, Items.f_41963_) == 0) addToStorage(inv, new ItemStack(Items.f_41963_, 16));
            }
            case FARM -> {
                if (countItem(inv, Items.f_42387_) == 0) addToStorage(inv, new ItemStack(Items.f_42387_));
                if (countItem(inv, Items.f_42404_) == 0) addToStorage(inv, new ItemStack(Items.f_42404_, 16));
                if (countItem(inv, Items.f_42447_) == 0) addToStorage(inv, new ItemStack(Items.f_42447_));
            }
            case COW -> {
                if (countItem(inv, Items.f_42386_) == 0) addToStorage(inv, new ItemStack(Items.f_42386_));
                if (countItem(inv, Items.f_42405_) == 0) addToStorage(inv, new ItemStack(Items.f_42405_, 16));
                // The last supply is only added while neither of these two items is held.
                if (countItem(inv, Items.f_42446_) == 0 && countItem(inv, Items.f_42455_) == 0) {
                    addToStorage(inv, new ItemStack(Items.f_42446_));
                }
            }
            default -> {
                if (countItem(inv, Items.f_42574_) == 0) addToStorage(inv, new ItemStack(Items.f_42574_));
                if (countItem(inv, Items.f_42405_) == 0) addToStorage(inv, new ItemStack(Items.f_42405_, 16));
                if (countItem(inv, Items.f_42386_) == 0) addToStorage(inv, new ItemStack(Items.f_42386_));
            }
        }
    }

    private static int countItem(SimpleContainer inv, Item item) {
        int n = 0;
        for (int i = 0; i < inv.m_6643_(); i++) {
            ItemStack s = inv.m_8020_(i);
            if (!s.m_41619_() && s.m_150930_(item)) n += s.m_41613_();
        }
        return n;
    }

    /** Add {@code stack} into the worker's storage slots (6+), merging or filling in slot order. */
    private static void addToStorage(SimpleContainer inv, ItemStack stack) {
        // Filling starts at slot 6. Whatever does not fit once the storage slots are full is
        // dropped without notice.
        for (int i = 6; i < inv.m_6643_() && !stack.m_41619_(); i++) {
            ItemStack cur = inv.m_8020_(i);
            if (cur.m_41619_()) {
                inv.m_6836_(i, stack.m_41777_());
                stack.m_41764_(0);
            } else if (ItemStack.m_150942_(cur, stack)) {
                // A stack holding 60 of a max of 64 takes 4 of an incoming 16, and the other 12 go
                // to later slots.
                int can = Math.min(cur.m_41741_() - cur.m_41613_(), stack.m_41613_());
                if (can > 0) {
                    cur.m_41769_(can);
                    stack.m_41774_(can);
                }
            }
        }
    }

    /** Squared distance from the anchor beyond which a worker is teleported back. */
    private static final double SITE_RADIUS_SQ = 64.0 * 64.0;

    private static void watchdog(ServerLevel level, Site site, AbstractWorkerEntity w, long now) {
        // Never pull a worker back to the site while it's evacuating.
        if (WorkerCombatEvacuation.isEvacuating(w.m_20148_())) {
            // Resetting watchInit makes the stuck timer start over after the evacuation, instead
            // of counting the time spent away.
            site.watchInit = false;
            return;
        }
        // Same for a worker on a bread delivery.
        if (FarmerBreadDelivery.isDelivering(w.m_20148_())) {
            site.watchInit = false;
            return;
        }
        // An underground miner is only checked horizontally, so the shaft depth doesn't count
        // as distance; the stuck check doesn't apply down there.
        if (site.subtype == ProductionSubtype.MINE && w.m_20186_() < site.anchor.m_123342_() - 1) {
            double hdx = w.m_20185_() - (site.anchor.m_123341_() + 0.5);
            double hdz = w.m_20189_() - (site.anchor.m_123343_() + 0.5);
            if (hdx * hdx + hdz * hdz > SITE_RADIUS_SQ) teleportToSite(level, site, w);
            site.watchInit = false;
            return;
        }
        // Above ground, the distance is measured between block positions and includes height, so a
        // worker far above or below the anchor also counts as away.
        double distSqr = w.m_20183_().m_123331_(site.anchor);
        if (distSqr > SITE_RADIUS_SQ) {
            teleportToSite(level, site, w);
            return;
        }
        // A resting worker stands still on purpose, so the stuck timer is reset rather than left
        // running.
        if (site.restingAtCap) {
            site.watchInit = false;
            return;
        }
        double x = w.m_20185_();
        double z = w.m_20189_();
        if (!site.watchInit) {
            site.watchInit = true;
            site.lastWorkerX = x;
            site.lastWorkerZ = z;
            site.lastMoveTick = now;
            return;
        }
        double dx = x - site.lastWorkerX;
        double dz = z - site.lastWorkerZ;
        // 0.25 is the square of 0.5. A horizontal move of more than half a block counts as
        // movement and restarts the stuck timer.
        if (dx * dx + dz * dz > 0.25) {
            site.lastWorkerX = x;
            site.lastWorkerZ = z;
            site.lastMoveTick = now;
            return;
        }
        // Stuck for too long and more than 8 blocks from the anchor: bring it back.
        if (now - site.lastMoveTick >= VRConfig.COMMON.WORKER_STUCK_TICKS.get() && distSqr > 64.0) {
            teleportToSite(level, site, w);
            // The timer is reset after a teleport, so a worker that is still stuck is only moved
            // again after another full WORKER_STUCK_TICKS.
            site.lastMoveTick = now;
        }
    }

    private static void teleportToSite(ServerLevel level, Site site, AbstractWorkerEntity w) {
        BlockPos spot = VRSpawn.deploySpotAround(level, site.anchor, WORKER_SPAWN_RADIUS,
                level.f_46441_.m_188500_() * Math.PI * 2.0);
        // The worker is placed 3 blocks from the anchor in a random direction, the same way a new
        // worker is placed.
        VRTeleport.hardTeleport(level, w, spot.m_123341_() + 0.5, spot.m_123342_(), spot.m_123343_() + 0.5);
    }

    /** True if the entity carries any pen tag. */
    public static boolean isPennedAnimal(Entity e) {
        if (e == null) return false;
        // Any tag with the pen prefix counts, whichever pen it belongs to.
        for (String t : e.m_19880_()) {
            if (t.startsWith(PEN_TAG_PREFIX)) return true;
        }
        return false;
    }

    private static String penTag(Site site) {
        // For an anchor at (10, 64, -5), the tag is "vr_pen_10_64_-5". Each anchor gets its own
        // tag.
        return PEN_TAG_PREFIX + site.anchor.m_123341_() + "_" + site.anchor.m_123342_() + "_" + site.anchor.m_123343_();
    }

    /** Tags the animals in the pen, culls above the hard cap, brings strayed pen animals back and
     *  spawns up to {@code want}. Returns the animal count in the pen afterwards. */
    private static <T extends Animal> int ensureAnimals(ServerLevel level, Site site, Class<T> animalClass,
                                                        EntityType<T> entityType, int want) {
        // The pen's half side is footprint (side - 1) / 2 - 1, at least 1. A side of 11 gives 4,
        // so the pen spans from 4 blocks before the anchor block to 4 blocks past it on x and z,
        // and 3 blocks up and down.
        int half = Math.max(1, (footprintSide(site) - 1) / 2 - 1);
        AABB pen = new AABB(site.anchor).m_82377_(half, 3.0, half);
        String tag = penTag(site);
        List<T> inside = level.m_6443_(animalClass, pen, a -> a.m_6084_() && !a.m_213877_());
        for (T a : inside) {
            // Every live animal of this class inside the pen gets the tag, whether it was spawned
            // here or not. Tags are never removed here, so an animal can carry the tags of several
            // pens.
            if (!a.m_19880_().contains(tag)) a.m_20049_(tag);
        }

        // The hard cap is never below the wanted count, so the cull cannot fight the top-up.
        int hardCap = Math.max(want, VRConfig.COMMON.ANIMAL_HARD_CAP.get());
        if (inside.size() > hardCap) {
            // Adults first.
            inside.sort((a, b) -> Boolean.compare(a.m_6162_(), b.m_6162_()));
            // At most 12 are culled per tick. With 40 inside and a cap of 20, 12 go this tick and
            // 8 the next.
            int toKill = Math.min(inside.size() - hardCap, ANIMAL_CULL_PER_TICK);
            for (T victim : inside) {
                if (toKill <= 0) break;
                if (!victim.m_6084_() || victim.m_213877_()) continue;
                if (victim.m_6162_()) victim.m_146762_(0);
                victim.m_6074_();
                toKill--;
            }
        }

        // Animals carrying this pen's tag outside the pen are put back inside.
        AABB search = pen.m_82377_(PEN_RECAPTURE_RADIUS, 16.0, PEN_RECAPTURE_RADIUS);
        for (T a : level.m_6443_(animalClass, search,
                e -> e.m_6084_() && !e.m_213877_() && e.m_19880_().contains(tag))) {
            if (pen.m_82390_(a.m_20182_())) continue;
            // The offset is random within ±(half - 0.5) of the anchor's center, so a half of 4
            // places animals within ±3.5 blocks and inside the pen box.
            double ox = site.anchor.m_123341_() + 0.5 + (level.f_46441_.m_188500_() * 2.0 - 1.0) * (half - 0.5);
            double oz = site.anchor.m_123343_() + 0.5 + (level.f_46441_.m_188500_() * 2.0 - 1.0) * (half - 0.5);
            a.m_6021_(ox, site.anchor.m_123342_() + 1, oz);
            // Navigation is stopped so the animal does not walk straight back to its old target.
            a.m_21573_().m_26573_();
        }

        // This recounts after the culls and recaptures. Animals killed above are excluded by the
        // alive check.
        int live = level.m_6443_(animalClass, pen, a -> a.m_6084_() && !a.m_213877_()).size();
        // The loop ends when a spawn returns null or throws, so a failing entity type cannot loop
        // forever.
        while (live < want) {
            try {
                T animal = entityType.m_20615_(level);
                if (animal != null) {
                    double ox = site.anchor.m_123341_() + 0.5 + (level.f_46441_.m_188500_() * 2.0 - 1.0) * (half - 0.5);
                    double oz = site.anchor.m_123343_() + 0.5 + (level.f_46441_.m_188500_() * 2.0 - 1.0) * (half - 0.5);
                    animal.m_7678_(ox, site.anchor.m_123342_() + 1, oz, level.f_46441_.m_188501_() * 360.0F, 0.0F);
                    animal.m_6518_(level, level.m_6436_(site.anchor), MobSpawnType.MOB_SUMMONED, null, null);
                    animal.m_21530_();
                    animal.m_20049_(tag);
                    level.m_7967_(animal);
                    live++;
                    continue;
                }
            } catch (Throwable ignored) {}
            break;
        }
        return live;
    }

    /** True if {@code pos} lies within any site's footprint (one block margin, from one below
     *  the floor to six above). */
    public static boolean isInsideProductionFootprint(BlockPos pos) {
        for (Site s : SITES.values()) {
            if (s.anchor == null || s.subtype == null) continue;
            // The half side is (side - 1) / 2 + 1, so a side of 11 gives 6: within 6 blocks of the
            // anchor on x and z, from 1 below the floor up to 6 above it.
            int half = (footprintSide(s) - 1) / 2 + 1;
            if (Math.abs(pos.m_123341_() - s.anchor.m_123341_()) <= half
                    && Math.abs(pos.m_123343_() - s.anchor.m_123343_()) <= half
                    && pos.m_123342_() >= s.anchor.m_123342_() - 1 && pos.m_123342_() <= s.anchor.m_123342_() + 6) {
                return true;
            }
        }
        return false;
    }

    /** Sweeps every container in the footprint: ores and counted items go to the equipment stock,
     *  family materials to the material stock (or physical stock chests) up to the cap, and
     *  everything else is removed. */
    private static void convertChests(ServerLevel level, Site site, VillageFaction faction) {
        boolean physical = VillagePhysicalStock.enabled();
        VillagePhysicalStock.ChestScan targets = physical && site.center != null
                ? VillagePhysicalStock.chestsOf(level, site.center) : null;
        int cap = VillageMaterialStock.capFor(level, faction);
        int half = (footprintSide(site) - 1) / 2;
        int floorY = site.anchor.m_123342_();
        // The scan runs from -half to half+1 on both axes, so it covers 12 columns per axis for a
        // side of 11 (half 5). Y runs from the floor to 3 above it.
        for (int dx = -half; dx <= half + 1; dx++) {
            for (int dz = -half; dz <= half + 1; dz++) {
                for (int dy = 0; dy <= 3; dy++) {
                    BlockPos p = site.anchor.m_7918_(dx, dy, dz).m_175288_(floorY + dy);
                    BlockEntity be = level.m_7702_(p);
                    if (!(be instanceof Container chest)) continue;
                    boolean changed = false;
                    for (int i = 0; i < chest.m_6643_(); i++) {
                        ItemStack s = chest.m_8020_(i);
                        if (s.m_41619_()) continue;
                        ProductionYields.Value v = ProductionYields.classify(s);
                        if (v.kind == ProductionYields.Kind.ORE) {
                            String id = ProductionYields.itemId(s);
                            // When the item has no id, the stack is still cleared, so it is lost
                            // without being credited.
                            if (id != null) VillageEquipmentStock.add(level, faction, id, s.m_41613_());
                            chest.m_6836_(i, ItemStack.f_41583_);
                            changed = true;
                        } else if (v.kind == ProductionYields.Kind.COUNT) {
                            // The credit is the item count times unitsPerItem, for example 5 items
                            // at 4 units each give 20.
                            VillageEquipmentStock.add(level, faction, v.counterKey, s.m_41613_() * v.unitsPerItem);
                            chest.m_6836_(i, ItemStack.f_41583_);
                            changed = true;
                        } else if (v.kind != ProductionYields.Kind.FAMILY) {
                            chest.m_6836_(i, ItemStack.f_41583_);
                            changed = true;
                        } else if (physical && targets != null && targets.productionFallback) {
                            // Fallback: move into the designated chests without touching the ledger.
                            if (targets.designatedChests.isEmpty()) continue;
                            int moved = VillagePhysicalStock.moveIntoNoLedger(targets.designatedChests,
                                    chest, s.m_41720_(), s.m_41613_());
                            if (moved > 0) {
                                s.m_41774_(moved);
                                if (s.m_41619_()) chest.m_6836_(i, ItemStack.f_41583_);
                                changed = true;
                            }
                        } else {
                            int cur = VillageMaterialStock.get(faction, v.family);
                            // When the family is at the cap, the item stays in the chest and is
                            // tried again on a later conversion.
                            if (cur >= cap) continue;
                            if (physical && targets != null && !targets.chests.isEmpty()) {
                                int maxItems = Math.min(s.m_41613_(),
                                        Math.max(0, cap - cur) / Math.max(1, v.unitsPerItem));
                                if (maxItems <= 0) continue;
                                int moved = VillagePhysicalStock.insertItems(level, faction,
                                        targets.chests, s.m_41720_(), maxItems);
                                if (moved > 0) {
                                    VillageMaterialStock.addPhysical(level, faction, v.family, moved * v.unitsPerItem);
                                    s.m_41774_(moved);
                                    if (s.m_41619_()) chest.m_6836_(i, ItemStack.f_41583_);
                                    changed = true;
                                }
                            } else {
                                // This path only checks that the stock was below the cap and then
                                // credits the whole stack. The stock can therefore end above the
                                // cap: at 990 of 1000, a stack worth 64 units leaves 1054.
                                VillageMaterialStock.add(level, faction, v.family, ProductionYields.unitsOf(s));
                                chest.m_6836_(i, ItemStack.f_41583_);
                                changed = true;
                            }
                        }
                    }
                    // The block entity is only marked changed when at least one slot was altered.
                    if (changed) be.m_6596_();
                }
            }
        }
    }

    private static void markDirty(ServerLevel level) {
        VillageProductionSaveData.get(level).m_77762_();
    }
}
