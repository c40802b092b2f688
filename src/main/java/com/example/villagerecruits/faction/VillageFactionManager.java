/*
 * Keeps a static in-memory registry of AI village factions, keyed by string id, and keeps it in
 * step with the Recruits faction manager, the level scoreboard and the claim integration.
 * ensureFactionExists handles a village trigger. It resolves a centre, moves to whichever faction
 * claims that spot, merges factions that are too close, and for unclaimed spots mints a Recruits
 * team through mintAiFaction with a colour, a banner and an optional special type. It then lays
 * starting roads and a city plan. addRecruit routes a single recruit into a faction, its nearest
 * centre and its NPC group, and asks for a claim on the first recruit. Both entry points run under
 * FACTION_LOCK and keep per-id cooldowns that are armed only once a faction is fully initialised.
 * Most state changes are followed by flagging VillageFactionSaveData so they persist.
 */
package com.example.villagerecruits.faction;

import com.example.villagerecruits.claim.VillageClaimIntegration;
import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.data.VillageFactionSaveData;
import com.example.villagerecruits.economy.materials.ResourceFamily;
import com.example.villagerecruits.npcgroups.VillageGoalInjector;
import com.example.villagerecruits.npcgroups.VillageNPCGroupManager;
import com.example.villagerecruits.special.FactionRelations;
import com.example.villagerecruits.special.SpecialFactionColony;
import com.example.villagerecruits.special.SpecialFactionManager;
import com.example.villagerecruits.special.SpecialFactionType;
import com.example.villagerecruits.structures.RoadTaskAsync;
import com.example.villagerecruits.structures.cityplan.CityPlanManager;
import com.example.villagerecruits.structures.cityplan.CityRoadPlanner;
import com.talhanation.recruits.FactionEvents;
import com.talhanation.recruits.entities.AbstractRecruitEntity;
import com.talhanation.recruits.init.ModBlocks;
import com.talhanation.recruits.world.RecruitsDiplomacyManager;
import com.talhanation.recruits.world.RecruitsFaction;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.scores.PlayerTeam;

/**
 * Every member is static, so the registry, the reserved colours and banners, and the cooldowns are
 * shared by the whole server until clearAll resets them.
 */
public class VillageFactionManager {

    /**
     * Turns on the System.out tracing in computeVillageCenter and addRecruit; the other log lines
     * in this class print regardless.
     */
    public static boolean DEBUG = false;

    /**
     * Lock for the factions map and the related sets/maps of this class.
     */
    public static final Object FACTION_LOCK = new Object();

    /**
     * Keyed by faction id. mintAiFaction uses the same string as the scoreboard team name and the
     * Recruits faction id, which is why getFactionOfRecruit and getFactionForPlayer can look up a
     * team name directly here.
     */
    private static final Map<String, VillageFaction> factions = new HashMap<>();

    // --- Fake owner usato per le fazioni AI di villaggio ---
    public static final UUID FAKE_OWNER =
            UUID.fromString("00000000-0000-0000-0000-000000000001");

    // Set to prevent duplicate unit colors per town
    private static final Set<Byte> USED_UNIT_COLORS = new HashSet<>();
    // Set to prevent duplicate banners (generic)
    private static final Set<String> USED_BANNER_HASHES = new HashSet<>();

    // Guard to avoid re-creating the same faction multiple times
    private static final Set<String> CREATED_FACTIONS = new HashSet<>();
    /**
     * Holds an id from the start of mintAiFaction's creation block until after the Recruits team
     * is added and saved. isInCreation lets other code see a half-built faction.
     */
    private static final Set<String> FACTIONS_IN_CREATION = new HashSet<>();

    // Cooldown (in tick) per ensureFactionExists
    private static final Map<String, Long> FACTION_COOLDOWN = new HashMap<>();
    /**
     * After a full ensureFactionExists pass on an initialised faction, the next full pass for that
     * id waits this many ticks. For example, a faction armed at tick 1000 only records extra
     * centres until tick 1256.
     */
    private static final long COOLDOWN_TICKS = 256;

    // --- Rate limiting per addRecruit ---
    private static final Map<String, Long> ADD_RECRUIT_COOLDOWN = new HashMap<>();
    /**
     * Once addRecruit finds a faction fully initialised, later recruits for that id take the short
     * path for this many ticks. That path skips claim redirection and the first-recruit claim.
     */
    private static final long ADD_RECRUIT_COOLDOWN_TICKS = 128;

    /* ------------------------------------------------------------------ */
    /* NAME OF VILLAGE OWNER (fake owner per fazioni AI) */
    /* ------------------------------------------------------------------ */
    /**
     * Nome del "leader" fittizio per le fazioni AI generate dal sistema villaggi.
     * Serve solo come identificatore leggibile: il leader reale e' FAKE_OWNER
     * (UUID 00000000-0000-0000-0000-000000000001).
     */
    public static String getVillageOwnerName(String factionID) {
        // For example, id "village_3" yields "Village_village_3". mintAiFaction passes this string
        // as the leader name next to FAKE_OWNER.
        return "Village_" + factionID;
    }

    /**
     * Returns true in every dimension except the Nether and the End.
     */
    public static boolean isVillageDimensionAllowed(Level level) {
        // A null level counts as not allowed, so ensureFactionExists returns before touching any
        // state.
        if (level == null) return false;
        // Compares the level's dimension key by identity against the two vanilla keys named in the
        // Javadoc above.
        ResourceKey<Level> dim = level.m_46472_();
        return dim != Level.f_46429_
                && dim != Level.f_46430_;
    }

    /* ------------------------------------------------------------------ */
    /* RECRUIT OWNED CHECK (helper complesso per questi recruit) */
    /* ------------------------------------------------------------------ */
    private static boolean isRecruitPlayerOwned(AbstractRecruitEntity recruit) {
        // Four independent probes, each in its own try block, so an accessor that throws does not
        // skip the ones after it. Any positive probe returns true at once, and a throwing probe
        // counts as no evidence. If every probe fails or throws, the recruit is treated as not
        // player-owned.
        try {
            if (recruit.getIsOwned()) {
                return true;
            }
        } catch (Throwable ignored) {
        }
        try {
            if (recruit.getOwnerUUID() != null) {
                return true;
            }
        } catch (Throwable ignored) {
        }
        try {
            if (recruit.getGroupUUID().isPresent()) {
                return true;
            }
        } catch (Throwable ignored) {
        }
        try {
            return recruit.getOwner() != null;
        } catch (Throwable ignored) {
        }
        return false;
    }

    /* ------------------------------------------------------------------ */
    /* FACTION ACCESSOR */
    /* ------------------------------------------------------------------ */
    public static VillageFaction getOrCreate(String id) {
        // A new VillageFaction is built only on a miss. Later calls with the same id get the same
        // instance until clearAll or an explicit removal drops it.
        synchronized (FACTION_LOCK) {
            return factions.computeIfAbsent(id, VillageFaction::new);
        }
    }

    /**
     * Does this faction build its city automatically? Rebel factions
     * ({@code village_rebel_} ids) do not.
     */
    public static boolean autoBuildsCity(VillageFaction faction) {
        // A null faction or a faction with a null id never auto-builds.
        if (faction == null || faction.id == null) {
            return false;
        }
        // Any id without the rebel prefix builds, including ids without the village_ prefix. For
        // example, "village_rebel_7" gives false and "village_7" gives true.
        return !faction.id.startsWith("village_rebel_");
    }

    /**
     * True for village factions ({@code village_} ids) and, when enabled in the
     * config, for Recruits factions led by {@link #FAKE_OWNER}.
     */
    public static boolean isAiVillageFaction(String id) {
        if (id == null) {
            return false;
        }
        // The rebel prefix also starts with "village_", so rebel factions count as AI here even
        // though autoBuildsCity excludes them.
        if (id.startsWith("village_")) {
            return true;
        }
        // A Recruits faction with the fake owner is an orphan AI faction:
        // treat it as AI when the config allows it.
        if (!VRConfig.COMMON.ORPHAN_FACTION_ACTS_AS_AI.get()) {
            return false;
        }
        // Only reached when the config flag is on. The faction is AI only if the Recruits manager
        // knows the id and its leader is FAKE_OWNER.
        RecruitsFaction rf =
                FactionEvents.recruitsFactionManager.getFactionByStringID(id);
        return rf != null && FAKE_OWNER.equals(rf.getTeamLeaderUUID());
    }

    /**
     * Passing a null avoid colour makes pickDistinctChatColor score only against colours already
     * used by Recruits factions, and a null special type gives a plain village.
     */
    public static VillageFaction mintAiFaction(ServerLevel level, String id, String leaderName) {
        // No colour to avoid: the new faction just gets the most distinct
        // colour overall.
        return mintAiFaction(level, id, leaderName, null, null);
    }

    /**
     * Mint an AI village faction, optionally avoiding a given colour.
     *
     * @param avoidRgb 24-bit colour to stay away from. If non-null we pick the
     *                 chat-formatting colour with the largest distance to it;
     *                 otherwise we fall back to "most distinct from existing
     *                 factions".
     */
    public static VillageFaction mintAiFaction(ServerLevel level, String id, String leaderName,
                                                Integer avoidRgb) {
        // Delegates to the five-argument overload with no special type.
        return mintAiFaction(level, id, leaderName, avoidRgb, null);
    }

    /** Is this faction id completely new? True only if it is neither
     *  registered in the Recruits faction manager nor already tracked in
     *  {@link #CREATED_FACTIONS}. */
    public static boolean isBrandNewFaction(String id) {
        // A null id is never brand new, so mintAiFaction skips all creation for it and only calls
        // getOrCreate.
        if (id == null) return false;
        boolean recruitsFactionAlreadyExists =
                FactionEvents.recruitsFactionManager
                        .getFactionByStringID(id) != null;
        // mintAiFaction adds the id to CREATED_FACTIONS before it registers the team, so a
        // repeated call for the same id returns false here even while creation is still running.
        return !recruitsFactionAlreadyExists && !CREATED_FACTIONS.contains(id);
    }

    public static VillageFaction mintAiFaction(ServerLevel level, String id, String leaderName,
                                                Integer avoidRgb, SpecialFactionType special) {
        // Computed once and reused further down to decide the starter resources, so that check
        // does not see the id already added to CREATED_FACTIONS on the next line.
        boolean brandNewFaction = isBrandNewFaction(id);
        if (brandNewFaction) {
            // Recording the id first makes any later or nested call treat it as existing, which
            // keeps addTeam from running twice for one id.
            CREATED_FACTIONS.add(id);
            FACTIONS_IN_CREATION.add(id);

            // Assign the special type before the team is created, so the
            // display name, banner and unit colour follow it.
            String displayName = id;
            // Without a special type, the display name stays equal to the id.
            if (special != null) {
                // getOrCreate puts the registry entry in place early so
                // SpecialFactionManager.assign can write specialName on it. That name then becomes
                // the team's display name.
                VillageFaction boss = getOrCreate(id);
                SpecialFactionManager.assign(level, boss, special);
                displayName = boss.specialName;
            }

            // Create the scoreboard team only if it doesn't exist yet.
            if (level.m_6188_().m_83489_(id) == null) {
                PlayerTeam team = level.m_6188_().m_83492_(id);
                team.m_83353_(Component.m_237113_(displayName));
                TeamCollisionManager.apply(team);
            }

            // Special factions use their own palette; the others get a unique
            // unit colour and the most distinct chat colour.
            byte unitColor = special != null && special.unitColor() != null
                    ? special.unitColor().byteValue()
                    : generateUniqueUnitColor(level);
            // When present, the special type's colours win. Otherwise the unit colour comes from
            // the reserved random pool and the chat colour comes from the distance scoring,
            // optionally steered away from avoidRgb.
            ChatFormatting teamColor = special != null && special.teamColor() != null
                    ? special.teamColor()
                    : pickDistinctChatColor(level, avoidRgb);

            // Banner — special factions may provide their own;
            // everyone else gets a generic random one.
            CompoundTag banner = special != null ? special.banner(level, unitColor) : null;
            // Covers both the case with no special type and a special type whose banner method
            // returns null.
            if (banner == null) {
                banner = generateUniqueRandomBanner(level, unitColor);
            }

            // Registers the Recruits team with FAKE_OWNER as leader, and saves the Recruits
            // manager at once so the team is persisted right away.
            FactionEvents.recruitsFactionManager.addTeam(
                    id, displayName, FAKE_OWNER, leaderName, banner, unitColor, teamColor);
            FactionEvents.recruitsFactionManager.save(level);

            // Runs only after addTeam and save return. If either throws, the id stays in both
            // FACTIONS_IN_CREATION and CREATED_FACTIONS.
            FACTIONS_IN_CREATION.remove(id);

            // Seed the initial diplomatic relations of the new faction.
            FactionRelations.applyInitialRelations(level, id);
        }

        // Runs for new and existing ids alike, so the method always hands back the registry
        // instance for this id.
        VillageFaction faction = getOrCreate(id);

        // Seed a small starter resource reserve for a brand-new village
        // faction (not rebels), only while materials is still empty.
        if (brandNewFaction
                && id.startsWith("village_")
                && !id.startsWith("village_rebel_")
                && faction.materials.isEmpty()) {
            // Seeding needs all four conditions: a brand-new id, the village_ prefix, no rebel
            // prefix, and an empty materials map. A later call on the same id therefore never adds
            // the starter stock again.
            faction.materials.put(ResourceFamily.WOOD, VRConfig.COMMON.STARTER_WOOD.get());
            faction.materials.put(ResourceFamily.STONE, VRConfig.COMMON.STARTER_STONE.get());
            faction.materials.put(ResourceFamily.SAND, VRConfig.COMMON.STARTER_SAND.get());
            faction.materials.put(ResourceFamily.WOOL, VRConfig.COMMON.STARTER_WOOL.get());
            // The pending map receives the same four amounts, so both maps start equal.
            faction.pendingMaterials.putAll(faction.materials);
            VillageFactionSaveData.get(level).m_77762_();
        }

        return faction;
    }

    /* ------------------------------------------------------------------ */
    /* AUTO FIX OFFSET (delay diversi per upgrade) */
    /* ------------------------------------------------------------------ */
    public static void ensureAutoFixOffset(VillageFaction faction, ServerLevel level) {
        if (faction.autoFixOffset == -1) {
            // The value -1 means not rolled yet. The roll is a random 0–599 tick offset and is
            // stored, so each faction keeps its own stagger after the first call.
            faction.autoFixOffset = level.f_46441_.m_188503_(600); // 0-30s
        }
    }

    /* ------------------------------------------------------------------ */
    /* GET FACTION OF RECRUIT */
    /* ------------------------------------------------------------------ */
    public static String getFactionOfRecruit(ServerLevel level, AbstractRecruitEntity recruit) {
        if (recruit == null)
            return null;
        // Finds the scoreboard team that holds the recruit's scoreboard name. A recruit with no
        // team yields null.
        PlayerTeam team = level.m_6188_().m_83500_(recruit.m_6302_());
        if (team == null)
            return null;
        // The team name is used as the faction id, following the naming rule that mintAiFaction
        // applies.
        String factionID = team.m_5758_();
        VillageFaction faction = getFaction(factionID);
        // A team that is not a registered village faction, such as a player's team, gives null
        // rather than its name.
        if (faction == null)
            return null;
        return factionID;
    }

    /* ------------------------------------------------------------------ */
    /* ACCESS */
    /* ------------------------------------------------------------------ */
    public static Collection<VillageFaction> getAllFactions() {
        // Returns a copy taken under the lock, so callers can iterate it while other threads
        // change the registry.
        synchronized (FACTION_LOCK) {
            return new ArrayList<>(factions.values());
        }
    }

    public static VillageFaction getFaction(String id) {
        synchronized (FACTION_LOCK) {
            return factions.get(id);
        }
    }

    /**
     * Returns the live map itself, not a copy. Code that iterates or changes it should hold
     * FACTION_LOCK the way the methods here do.
     */
    public static Map<String, VillageFaction> getFactions() {
        return factions;
    }

    /* ------------------------------------------------------------------ */
    /* CLEAR */
    /* ------------------------------------------------------------------ */
    public static void clearAll() {
        synchronized (FACTION_LOCK) {
            // The reserved unit colours, banner keys, creation markers and both cooldown maps are
            // cleared together with the registry, so a fresh registry starts with no reserved
            // colours and no pending cooldowns.
            factions.clear();
            USED_UNIT_COLORS.clear();
            USED_BANNER_HASHES.clear();
            CREATED_FACTIONS.clear();
            FACTIONS_IN_CREATION.clear();
            FACTION_COOLDOWN.clear();
            ADD_RECRUIT_COOLDOWN.clear();
        }
    }

    public static boolean isInCreation(String id) {
        synchronized (FACTION_LOCK) {
            // True only between the two FACTIONS_IN_CREATION updates inside mintAiFaction's
            // creation block.
            return FACTIONS_IN_CREATION.contains(id);
        }
    }

    /* ------------------------------------------------------------------ */
    /* GET NEAREST ENEMY FACTION */
    /* ------------------------------------------------------------------ */
    public static VillageFaction getNearestEnemyFaction(ServerLevel level, String attackerID, BlockPos attackerCenter,
            RecruitsDiplomacyManager diplo) {
        double bestDist = Double.MAX_VALUE;
        VillageFaction best = null;

        // The attacker's own faction, non-AI factions and factions without a primary centre are
        // skipped; additional centres are not considered.
        for (VillageFaction vf : factions.values()) {
            if (vf.id.equals(attackerID))
                continue;
            if (!isAiVillageFaction(vf.id))
                continue;
            if (vf.center == null)
                continue;

            // Only an ENEMY relation in the given diplomacy manager qualifies, so neutral and
            // allied factions are never returned.
            var rel = diplo.getRelation(attackerID, vf.id);
            if (rel != RecruitsDiplomacyManager.DiplomacyStatus.ENEMY)
                continue;

            // Compares squared distances from the attacker's centre. Ordering by squared distance
            // picks the same winner as true distance, and on a tie the earlier faction in map
            // order is kept.
            double dist = attackerCenter.m_123331_(vf.center);
            if (dist < bestDist) {
                bestDist = dist;
                best = vf;
            }
        }
        return best;
    }

    /**
     * Nearest faction by its primary center.
     */
    public static VillageFaction getNearestFaction(ServerLevel level, BlockPos pos) {
        // Only primary centres count, so a position beside a faction's additional centre may still
        // return another faction. If no faction has a centre, the result is null.
        synchronized (FACTION_LOCK) {
            VillageFaction nearest = null;
            double bestDist = Double.MAX_VALUE;
            for (VillageFaction candidate : factions.values()) {
                if (candidate.center == null)
                    continue;
                // Squared distance is enough to rank the candidates.
                double d = candidate.center.m_123331_(pos);
                if (d < bestDist) {
                    bestDist = d;
                    nearest = candidate;
                }
            }
            return nearest;
        }
    }

    /* ------------------------------------------------------------------ */
    /* GET FACTION FOR PLAYER */
    /* ------------------------------------------------------------------ */
    public static VillageFaction getFactionForPlayer(Player player) {
        synchronized (FACTION_LOCK) {
            // A player with no scoreboard team has no faction.
            if (player.m_5647_() == null)
                return null;
            // The team name doubles as the faction id. A player whose team is not a village
            // faction gets null.
            return factions.get(player.m_5647_().m_5758_());
        }
    }

    /* ------------------------------------------------------------------ */
    /* Recruit block finder (nuova helper) */
    /* ------------------------------------------------------------------ */
    public static BlockPos findNearestRecruitBlock(ServerLevel level, BlockPos start, int radius) {
        // The horizontal radius is capped at 24 blocks and the vertical reach is fixed at 6
        // blocks, clamped to the level's build height. For example, radius 4 at y=70 searches x±4,
        // z±4 and y 64..76.
        int rXZ = Math.min(radius, 24);
        int rY = 6;
        int minX = start.m_123341_() - rXZ;
        int maxX = start.m_123341_() + rXZ;
        int minZ = start.m_123343_() - rXZ;
        int maxZ = start.m_123343_() + rXZ;
        // The build-height clamp keeps y inside the level, so a start near the bottom or top of
        // the world still yields a valid range.
        int minY = Math.max(level.m_141937_(), start.m_123342_() - rY);
        int maxY = Math.min(level.m_151558_() - 1, start.m_123342_() + rY);

        BlockPos nearest = null;
        double bestDist = Double.MAX_VALUE;
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();

        // Walk only the loaded chunks in the search box. Sections that are
        // empty or whose palette cannot contain the recruit block are skipped
        // whole; the others are scanned block by block.
        for (int cx = minX >> 4; cx <= maxX >> 4; cx++) {
            for (int cz = minZ >> 4; cz <= maxZ >> 4; cz++) {
                // Chunk coordinates come from shifting block coordinates by 4. A chunk for which
                // this lookup returns null is passed over, so the method never forces chunks to
                // load.
                LevelChunk chunk = level.m_7726_().m_7131_(cx, cz);
                if (chunk == null)
                    continue;

                // Clips the search box to this chunk. For example, with minX=-4 and maxX=4, chunk
                // cx=-1 scans x -4..-1 and chunk cx=0 scans x 0..4.
                int bx0 = Math.max(minX, cx << 4);
                int bx1 = Math.min(maxX, (cx << 4) + 15);
                int bz0 = Math.max(minZ, cz << 4);
                int bz1 = Math.min(maxZ, (cz << 4) + 15);

                // y advances one whole section at a time, so each section of a chunk column is
                // tested once rather than once per block row.
                for (int y = minY; y <= maxY;) {
                    int secIdx = chunk.m_151564_(y);
                    // A y outside the chunk's section indices moves up one block and retries,
                    // instead of indexing past the section array.
                    if (secIdx < 0 || secIdx >= chunk.m_151559_()) {
                        y++;
                        continue;
                    }
                    // The section's lowest block y is its section coordinate times 16. For
                    // example, y=70 lies in the section starting at 64, so yEnd is the smaller of
                    // maxY and 79.
                    int secBottom = chunk.m_151568_(secIdx) << 4;
                    int yEnd = Math.min(maxY, secBottom + 15);

                    LevelChunkSection section = chunk.m_183278_(secIdx);
                    // A section that is null, holds only air, or whose palette cannot hold the
                    // recruit block is skipped without reading a single block.
                    boolean hasBlock = section != null
                            && !section.m_188008_()
                            && section.m_63002_(s -> s.m_60734_() == RECRUIT_BLOCK);
                    if (!hasBlock) {
                        // Jumps to the next section after a skipped one.
                        y = yEnd + 1;
                        continue;
                    }

                    // Full scan of the clipped box within this section; it only runs when the
                    // palette says the block may be present.
                    for (int yy = y; yy <= yEnd; yy++) {
                        for (int bx = bx0; bx <= bx1; bx++) {
                            for (int bz = bz0; bz <= bz1; bz++) {
                                cursor.m_122178_(bx, yy, bz);
                                // The block is compared by identity with the cached RECRUIT_BLOCK
                                // instance.
                                if (chunk.m_8055_(cursor).m_60734_() == RECRUIT_BLOCK) {
                                    double d = cursor.m_123331_(start);
                                    if (d < bestDist) {
                                        bestDist = d;
                                        // The cursor is mutable and reused, so an immutable copy
                                        // is kept. Only a strictly smaller distance replaces the
                                        // best, so among equal distances the first block reached
                                        // in y, x, z order wins.
                                        nearest = cursor.m_7949_();
                                    }
                                }
                            }
                        }
                    }
                    y = yEnd + 1;
                }
            }
        }

        // Null when no recruit block lies in the loaded part of the box.
        return nearest;
    }

    /**
     * Matching uses exact BlockPos equality on the primary or an additional centre. Unlike
     * isKnownCenterOfFaction, it does not use centerKey.
     */
    public static String getFactionIdForRecruitBlock(ServerLevel level, BlockPos pos) {
        synchronized (FACTION_LOCK) {
            // If several factions list the same position, the result depends on HashMap iteration
            // order.
            for (VillageFaction faction : factions.values()) {
                if (faction.center != null && faction.center.equals(pos)) {
                    return faction.id;
                }
                if (faction.additionalCenters.contains(pos)) {
                    return faction.id;
                }
            }
            return null;
        }
    }

    /* ------------------------------------------------------------------ */
    /* Centers helper */
    /* ------------------------------------------------------------------ */
    /**
     * Returns true only if {@code pos} is one of this faction's recorded centres —
     * its primary {@code center} or one of its {@code additionalCenters} —
     * compared by {@link VillageFaction#centerKey}.
     */
    public static boolean isKnownCenterOfFaction(VillageFaction faction, BlockPos pos) {
        if (faction == null || pos == null) {
            return false;
        }
        // Both sides go through centerKey, so two positions count as the same centre exactly when
        // their keys match.
        long key = VillageFaction.centerKey(pos);
        if (faction.center != null && VillageFaction.centerKey(faction.center) == key) {
            return true;
        }
        for (BlockPos c : faction.additionalCenters) {
            if (c != null && VillageFaction.centerKey(c) == key) {
                return true;
            }
        }
        return false;
    }

    /* ------------------------------------------------------------------ */
    /* PUBLIC ROAD INITIALIZER */
    /* ------------------------------------------------------------------ */
    public static void layStartingRoadsIfNewVillage(ServerLevel level, VillageFaction faction, BlockPos center) {
        if (faction == null || center == null)
            return;
        // The city plan store must be loaded before asking for a plan at this centre.
        CityPlanManager.ensureLoaded(level);
        // A centre that already has a city plan gets no extra crossroad, so repeated calls for the
        // same centre lay roads at most once.
        if (CityPlanManager.getByCenter(center) != null)
            return;
        // Lays only the standalone cross tied to this faction id; city-plan creation is left to
        // the callers.
        CityRoadPlanner.layStandaloneCross(level, center, faction.id);
    }

    /* ------------------------------------------------------------------ */
    /* COMPUTE VILLAGE CENTER - recruit_block (raggio 4) */
    /* ------------------------------------------------------------------ */
    /**
     * Assegna il centro villaggio: cerca il recruit_block più vicino entro un
     * raggio breve (4 blocchi). Se non lo trova, usa la posizione passata.
     */
    public static BlockPos computeVillageCenter(ServerLevel level, BlockPos start) {
        // Uses a 4-block radius, which findNearestRecruitBlock turns into x±4, z±4 and y±6 around
        // start.
        BlockPos recruitBlock = findNearestRecruitBlock(level, start, 4);
        if (recruitBlock != null) {
            if (DEBUG)
                System.out.println("[VR DEBUG] computeVillageCenter: recruit_block trovato a " + recruitBlock);
            return recruitBlock;
        }
        if (DEBUG)
            System.out.println("[VR DEBUG] computeVillageCenter: nessun recruit_block trovato, uso start " + start);
        // Falls back to start, so a non-null start never yields null.
        return start;
    }

    /* ------------------------------------------------------------------ */
    /* ENSURE FACTION EXISTS (con cooldown) */
    /* ------------------------------------------------------------------ */
    public static void ensureFactionExists(ServerLevel level, String id, BlockPos triggerPos) {
        // Factions are never created or updated from levels outside the allowed dimensions.
        if (!isVillageDimensionAllowed(level)) {
            // Villagers stay out of the Nether and the End.
            return;
        }
        // The whole method, including the claim, road and city-plan calls, runs while holding
        // FACTION_LOCK.
        synchronized (FACTION_LOCK) {
            long now = level.m_46467_();

            // An id with no cooldown entry defaults to 0, which is never ahead of the game time,
            // so its first call is not on cooldown.
            long nextAllowed = FACTION_COOLDOWN.getOrDefault(id, 0L);

            VillageFaction existing = factions.get(id);

            // Fully initialised means: a registry entry, a locked centre, roads done, a claim
            // covering the centre, and a registered Recruits faction. The same five-part test is
            // repeated after each state change below.
            boolean fullyInitializedExisting = existing != null
                    && existing.center != null
                    && existing.centerLocked
                    && existing.roadsGenerated
                    && VillageClaimIntegration.getFactionIdAt(level, existing.center) != null
                    && FactionEvents.recruitsFactionManager.getFactionByStringID(id) != null;

            // The first time an initialised faction is seen without a cooldown entry, a random
            // 0–99 tick delay is armed. For example, at tick 5000 with offset 40 this call is
            // already on cooldown (5000 < 5040), while an offset of 0 lets the full pass run.
            if (fullyInitializedExisting && !FACTION_COOLDOWN.containsKey(id)) {
                long offset = level.f_46441_.m_188503_(100);
                FACTION_COOLDOWN.put(id, now + offset);
                nextAllowed = now + offset;
            }

            // Cooldown applies only to fully initialised factions. A half-built faction always
            // takes the full path.
            boolean onCooldown = fullyInitializedExisting && now < nextAllowed;

            BlockPos villageCenterPos = null;
            // A trigger position is snapped to a nearby recruit block if one exists.
            if (triggerPos != null) {
                villageCenterPos = computeVillageCenter(level, triggerPos);
            }
            // computeVillageCenter never returns null for a non-null trigger, so this only fires
            // when triggerPos is null, and then the method stops.
            if (villageCenterPos == null) {
                villageCenterPos = triggerPos;
                if (triggerPos == null)
                    return;
            }

            // Cooldown path: no minting, merging or roads. It only redirects to a claiming
            // faction, records the spot as an extra centre, and re-arms the cooldown.
            if (onCooldown) {
                // A claim by another faction at this spot takes precedence over the caller's id.
                String claimFaction = VillageClaimIntegration.getFactionIdAt(level, villageCenterPos);
                if (claimFaction != null && !claimFaction.equals(id)) {
                    id = claimFaction;
                }

                VillageFaction factionAfterClaim = factions.get(id);

                // A new spot is recorded only for a faction that already has a locked centre and
                // does not list this spot yet.
                if (factionAfterClaim != null && factionAfterClaim.centerLocked
                        && factionAfterClaim.center != null
                        && !villageCenterPos.equals(factionAfterClaim.center)
                        && !factionAfterClaim.additionalCenters.contains(villageCenterPos)) {
                    factionAfterClaim.additionalCenters.add(villageCenterPos);
                    VillageFactionSaveData.get(level).m_77762_();
                }

                // If the redirected faction is not fully initialised, the cooldown is left as it
                // was and the next trigger can take the full path.
                boolean fullyInitializedCooldown = factionAfterClaim != null
                        && factionAfterClaim.center != null
                        && factionAfterClaim.centerLocked
                        && factionAfterClaim.roadsGenerated
                        && VillageClaimIntegration.getFactionIdAt(level, factionAfterClaim.center) != null
                        && FactionEvents.recruitsFactionManager.getFactionByStringID(id) != null;

                if (fullyInitializedCooldown) {
                    // Re-arms the full COOLDOWN_TICKS window.
                    FACTION_COOLDOWN.put(id, now + COOLDOWN_TICKS);
                }
                return;
            }

            // Same redirect as on the cooldown path. When a claim exists here, the block at 622
            // below always returns, so minting only happens at unclaimed positions.
            String claimFaction = VillageClaimIntegration.getFactionIdAt(level, villageCenterPos);
            if (claimFaction != null && !claimFaction.equals(id)) {
                id = claimFaction;
            }

            VillageFaction factionAfterClaim = factions.get(id);
            // The full setup runs when the faction is missing, unlocked or without a centre, or
            // when the spot is its primary centre. A locked faction with a different primary
            // centre goes to the else branch and only gains an additional centre.
            if (factionAfterClaim == null || !factionAfterClaim.centerLocked
                    || factionAfterClaim.center == null
                    || villageCenterPos.equals(factionAfterClaim.center)) {

                // Race protection
                String claimFactionAtCenter = VillageClaimIntegration.getFactionIdAt(level, villageCenterPos);
                // Rechecks the claim at the spot and adopts its owner. Claimed positions are bound
                // to the claiming faction and never reach mintAiFaction in this call.
                if (claimFactionAtCenter != null) {
                    id = claimFactionAtCenter;
                    VillageFaction factionFromClaim = getOrCreate(id);
                    // Any owner id without the village_ prefix counts as a player claim, and only
                    // those get starting roads and a city plan here.
                    boolean playerClaim = !id.startsWith("village_");

                    // The first centre for the claiming faction is set and locked here, with the
                    // trigger position stored as rootBed.
                    if (factionFromClaim.center == null) {
                        factionFromClaim.center = villageCenterPos;
                        factionFromClaim.rootBed = triggerPos;
                        factionFromClaim.centerLocked = true;
                        VillageFactionSaveData.get(level).m_77762_();
                        // The roadsGenerated flag keeps the crossroad and city plan from being
                        // laid again on later triggers.
                        if (playerClaim && !factionFromClaim.roadsGenerated) {
                            layStartingRoadsIfNewVillage(level, factionFromClaim, factionFromClaim.center);
                            factionFromClaim.roadsGenerated = true;
                            CityPlanManager.ensurePlan(level, factionFromClaim);
                            VillageFactionSaveData.get(level).m_77762_();
                        }
                    } else if (!isKnownCenterOfFaction(factionFromClaim, villageCenterPos)) {
                        // The claimed faction already has a center: enroll
                        // this position as an additional center and (player
                        // claims only) lay a starting crossroad here.
                        factionFromClaim.additionalCenters.add(villageCenterPos);
                        // For an AI claim the position is only recorded; AI factions get their
                        // roads through the unclaimed path below.
                        VillageFactionSaveData.get(level).m_77762_();
                        if (playerClaim) {
                            layStartingRoadsIfNewVillage(level, factionFromClaim, villageCenterPos);
                        }
                    }
                    return;
                }

                // Recupera o crea la fazione "id".
                VillageFaction faction = getOrCreate(id);

                // An existing centre is never replaced here; only a faction without one takes the
                // resolved spot and locks it.
                if (faction.center == null) {
                    faction.center = villageCenterPos;
                    faction.rootBed = triggerPos;
                    faction.centerLocked = true;
                    VillageFactionSaveData.get(level).m_77762_();
                }

                // Merge this faction into another one whose center is closer
                // than MIN_DISTANCE_BLOCKS.
                final int MIN_DISTANCE_BLOCKS = 112;
                // MIN_DISTANCE_BLOCKS is compared against squared distance, so the threshold is
                // 112² = 12544. For example, centres 100 blocks apart (10000) merge, and centres
                // 120 apart (14400) do not.
                String toRemove = null;

                // Stops at the first other faction close enough; which one is found first depends
                // on map order.
                for (VillageFaction other : factions.values()) {
                    if (other.id.equals(id) || other.center == null || faction.center == null)
                        continue;

                    double distSqr = other.center.m_123331_(faction.center);
                    if (distSqr < (MIN_DISTANCE_BLOCKS * MIN_DISTANCE_BLOCKS)) {
                        // The recruits of this faction are copied into the nearer faction before
                        // this id is dropped.
                        other.recruits.addAll(faction.recruits);
                        toRemove = id;
                        break;
                    }
                }

                if (toRemove != null) {
                    // Removing the id from CREATED_FACTIONS as well lets a later trigger mint it
                    // again as brand new.
                    factions.remove(toRemove);
                    CREATED_FACTIONS.remove(toRemove);
                    FACTIONS_IN_CREATION.remove(toRemove);
                    VillageFactionSaveData.get(level).m_77762_();
                    // Arm the cooldown if the faction is fully initialized.
                    boolean fullyInitializedMerged = faction.center != null
                            && faction.centerLocked
                            && faction.roadsGenerated
                            && VillageClaimIntegration.getFactionIdAt(level, faction.center) != null
                            && FactionEvents.recruitsFactionManager.getFactionByStringID(id) != null;

                    if (fullyInitializedMerged) {
                        FACTION_COOLDOWN.put(id, now + COOLDOWN_TICKS);
                    }
                    return;
                }

                // A special type is rolled only for brand-new factions, before
                // mintAiFaction, so team, banner and unit colour follow it.
                SpecialFactionType special = null;
                // Only ids unknown to both the Recruits manager and CREATED_FACTIONS roll a
                // special type, so existing factions keep their look.
                if (isBrandNewFaction(id)) {
                    special = SpecialFactionManager.rollType(level);
                    // If the special type has no names left, adopt this
                    // settlement into an existing host colony and drop this id.
                    if (special != null && SpecialFactionManager.namesExhausted(special)) {
                        // Adoption needs both a host for this special type and a successful adopt
                        // call. Otherwise the flow falls through to an ordinary mint.
                        VillageFaction host = SpecialFactionColony.hostFor(special, faction.center);
                        if (host != null
                                && SpecialFactionColony
                                        .adopt(level, host, faction.center)) {
                            // When adopted, the settlement becomes part of the host and this id is
                            // removed so it never gets its own team.
                            factions.remove(id);
                            CREATED_FACTIONS.remove(id);
                            FACTIONS_IN_CREATION.remove(id);
                            VillageFactionSaveData.get(level).m_77762_();
                            return;
                        }
                        // Clearing the type makes mintAiFaction produce a plain village instead of
                        // a special one.
                        special = null; // no host: mint a normal village
                    }
                }
                // For ids that already exist, this call only returns the registry entry and
                // creates no new team.
                mintAiFaction(level, id, getVillageOwnerName(id), null, special);

                // Re-center if the center is not a recruit block
                BlockPos center = faction.center;
                // Skipped when the centre is also listed as an additional centre.
                if (center != null && !faction.additionalCenters.contains(center)) {
                    BlockState state = level.m_8055_(center);
                    if (state.m_60734_() != ModBlocks.RECRUIT_BLOCK.get()) {
                        // Searches around the current centre. If no recruit block is found, the
                        // same position comes back and is written back and re-locked unchanged.
                        BlockPos corrected = computeVillageCenter(level, center);
                        if (corrected != null) {
                            // rootBed is moved along with the centre, replacing the original
                            // trigger position.
                            faction.center = corrected;
                            faction.rootBed = corrected;
                            faction.centerLocked = true;
                            VillageFactionSaveData.get(level).m_77762_();
                        }
                    }
                }

                if (faction.center != null && faction.centerLocked) {
                    // A trigger that resolves away from the primary centre only adds that spot and
                    // returns, so roads and the city plan are handled only on triggers at the
                    // primary centre.
                    if (!villageCenterPos.equals(faction.center)) {
                        if (!faction.additionalCenters.contains(villageCenterPos)) {
                            faction.additionalCenters.add(villageCenterPos);
                            VillageFactionSaveData.get(level).m_77762_();
                        }

                        // Arm the cooldown once this faction is fully initialized.
                        boolean fullyInitializedAdditional = faction.center != null
                                && faction.centerLocked
                                && faction.roadsGenerated
                                && VillageClaimIntegration.getFactionIdAt(level, faction.center) != null
                                && FactionEvents.recruitsFactionManager.getFactionByStringID(id) != null;

                        if (fullyInitializedAdditional) {
                            FACTION_COOLDOWN.put(id, now + COOLDOWN_TICKS);
                        }
                        return;
                    }

                    // Roads and the banner are done once per faction, guarded by roadsGenerated.
                    if (!faction.roadsGenerated) {
                        // With terrain flattening on, the road is queued for the asynchronous road
                        // task; otherwise the crossroad is laid at once.
                        if (VRConfig.COMMON.ROADS_FLATTEN_TERRAIN.get()) {
                            RoadTaskAsync.enqueueRoad(level, faction.center);
                        } else {
                            CityRoadPlanner.layStandaloneCross(level, faction.center, faction.id);
                        }
                        VillageBannerPainter.paint(level, faction.center, faction.id);

                        // The flag is set right after queueing, not when the queued road finishes.
                        faction.roadsGenerated = true;
                        VillageFactionSaveData.get(level).m_77762_();
                    }
                    // Called on every full pass at the primary centre, so a missing city plan is
                    // restored even after the roads were done.
                    CityPlanManager.ensurePlan(level, faction);
                }

                VillageFactionSaveData.get(level).m_77762_();

                boolean fullyInitializedFinal = faction.center != null
                        && faction.centerLocked
                        && faction.roadsGenerated
                        && VillageClaimIntegration.getFactionIdAt(level, faction.center) != null
                        && FactionEvents.recruitsFactionManager.getFactionByStringID(id) != null;

                // If the claim or the Recruits faction is not there yet, no cooldown is armed and
                // the next trigger repeats the full pass.
                if (fullyInitializedFinal) {
                    FACTION_COOLDOWN.put(id, now + COOLDOWN_TICKS);
                }
            } else {
                // Locked faction with a different primary centre: the spot becomes an additional
                // centre, at most once.
                if (!factionAfterClaim.additionalCenters.contains(villageCenterPos)) {
                    factionAfterClaim.additionalCenters.add(villageCenterPos);
                    VillageFactionSaveData.get(level).m_77762_();
                }

                // Same five-part readiness test; only a fully initialised faction gets its
                // cooldown armed here.
                boolean fullyInitializedAfterClaim = factionAfterClaim.center != null
                        && factionAfterClaim.centerLocked
                        && factionAfterClaim.roadsGenerated
                        && VillageClaimIntegration
                                .getFactionIdAt(level, factionAfterClaim.center) != null
                        && FactionEvents.recruitsFactionManager.getFactionByStringID(id) != null;

                if (fullyInitializedAfterClaim) {
                    FACTION_COOLDOWN.put(id, now + COOLDOWN_TICKS);
                }
            }
        }
    }

    /**
     * Picks the chat-formatting colour that is most distinct from the colours
     * of existing Recruits factions and, when given, from {@code avoidRgb}.
     *
     * <p>If {@code avoidRgb} is non-null, the distance to it dominates the
     * score; otherwise only the distance to existing faction colours counts.</p>
     */
    private static ChatFormatting pickDistinctChatColor(ServerLevel level, Integer avoidRgb) {
        // Build the list of RGB values used by existing factions.
        List<Integer> used = new ArrayList<>();
        // With no Recruits manager, the used list stays empty and only the avoid colour shapes the
        // score.
        if (FactionEvents.recruitsFactionManager != null) {
            for (RecruitsFaction f : FactionEvents.recruitsFactionManager.getFactions()) {
                used.add(f.getTeamColor());
            }
        }

        // Walk all chat colours, score by distance to the avoid colour (when
        // present) and to the used colours, and pick the best. We shuffle
        // first so a perfect tie doesn't always pick the same colour.
        List<ChatFormatting> candidates = new ArrayList<>();
        // Only formatting codes that are colours and carry an RGB value are candidates; style
        // codes are left out.
        for (ChatFormatting cf : ChatFormatting.values()) {
            if (cf.m_126664_() && cf.m_126665_() != null) {
                candidates.add(cf);
            }
        }
        // If no colour candidate is found, white is used.
        if (candidates.isEmpty()) {
            return ChatFormatting.WHITE;
        }
        // The shuffle is seeded from the level's random source. Because only a strictly higher
        // score replaces the best, ties go to whichever colour the shuffle put first.
        Collections.shuffle(candidates, new Random(level.f_46441_.m_188505_()));

        ChatFormatting best = null;
        double bestScore = -1.0;
        for (ChatFormatting cf : candidates) {
            int rgb = cf.m_126665_();
            double score = 0.0;

            // Avoid-colour term dominates when present.
            if (avoidRgb != null) {
                // The weight of 1000 makes the avoid term dominate. colorDistance tops out near
                // 765, so even a one-unit gain in distance from avoidRgb outweighs any difference
                // in the used-colour term.
                score += colorDistance(rgb, avoidRgb) * 1000.0;
            }

            // Distance to the colours already used by other factions.
            double minUsed = Double.MAX_VALUE;
            // The used term is the distance to the nearest colour already taken by a Recruits
            // faction.
            for (int u : used) {
                minUsed = Math.min(minUsed, colorDistance(rgb, u));
            }
            // With no used colours, every candidate gets the same 1000, so only the avoid term or
            // the shuffle order decides.
            score += (minUsed == Double.MAX_VALUE) ? 1000.0 : minUsed;

            // The starting bestScore of -1 is below any possible score, so the first candidate is
            // always taken.
            if (score > bestScore) {
                bestScore = score;
                best = cf;
            }
        }
        // best cannot stay null once candidates is non-empty; the white fallback only matters in
        // theory.
        return best != null ? best : ChatFormatting.WHITE;
    }

    /**
     * Perceptual distance between two 24-bit RGB colours ("redmean"
     * approximation).
     */
    private static double colorDistance(int colorA, int colorB) {
        // Splits each packed 24-bit value into 8-bit red, green and blue channels.
        int ar = (colorA >> 16) & 0xFF, ag = (colorA >> 8) & 0xFF, ab = colorA & 0xFF;
        int br = (colorB >> 16) & 0xFF, bg = (colorB >> 8) & 0xFF, bb = colorB & 0xFF;
        // The mean red level sets the weights of the red and blue terms.
        double rmean = (ar + br) / 2.0;
        double dr = ar - br;
        double dg = ag - bg;
        double db = ab - bb;
        // Green always weighs 4, while red and blue each weigh between 2 and about 3 depending on
        // that mean. For example, pure red against black gives rmean 127.5 and sqrt(2.498 × 255²)
        // ≈ 403.
        return Math.sqrt((2.0 + rmean / 256.0) * dr * dr
                + 4.0 * dg * dg
                + (2.0 + (255.0 - rmean) / 256.0) * db * db);
    }

    /**
     * Makes up to 64 random draws among 16 values and reserves the first one that is not taken
     * yet.
     */
    private static byte generateUniqueUnitColor(ServerLevel level) {
        for (int i = 0; i < 64; i++) {
            byte c = (byte) level.f_46441_.m_188503_(16);
            // Reservations live only in USED_UNIT_COLORS, which clearAll empties; colours of
            // factions minted earlier are not read back into it.
            if (!USED_UNIT_COLORS.contains(c)) {
                USED_UNIT_COLORS.add(c);
                return c;
            }
        }
        // Once all 16 are taken, or 64 draws all hit taken values, 0 is returned without being
        // reserved, so several factions can share it.
        return 0;
    }

    /**
     * The banner's NBT text acts as its identity key. Up to 128 fresh banners are tried until one
     * has text not seen before.
     */
    private static CompoundTag generateUniqueRandomBanner(ServerLevel level, byte unitColor) {
        for (int i = 0; i < 128; i++) {
            CompoundTag nbt = generateRandomBanner(level, unitColor);
            // Two banners count as duplicates only when their whole NBT text matches.
            String hash = nbt.toString();
            if (!USED_BANNER_HASHES.contains(hash)) {
                USED_BANNER_HASHES.add(hash);
                return nbt;
            }
        }
        // After 128 misses, one more random banner is returned without being recorded, so it may
        // repeat an earlier one.
        return generateRandomBanner(level, unitColor);
    }

    private static CompoundTag generateRandomBanner(ServerLevel level, byte unitColor) {
        // The banner item is named before its tag is written, so the name ends up in the saved NBT
        // too.
        ItemStack banner = new ItemStack(Items.f_42660_);
        banner.m_41714_(Component.m_237113_("Village Banner"));
        // The Patterns list is stored under the item's BlockEntityTag sub-tag, which the call
        // creates if needed.
        CompoundTag tag = banner.m_41698_("BlockEntityTag");
        ListTag patterns = new ListTag();
        // Each layer picks one of these codes uniformly at random.
        String[] patternCodes = { "bs", "ts", "cs", "bo", "cr", "sc", "mc", "tl", "tr", "bl", "br", "hh", "vh", "mr",
                "ms", "tt", "bt" };
        // Draws 3 to 5 layers: 3 plus a value from 0 to 2.
        int count = 3 + level.f_46441_.m_188503_(3);
        for (int i = 0; i < count; i++) {
            CompoundTag p = new CompoundTag();
            p.m_128359_("Pattern", patternCodes[level.f_46441_.m_188503_(patternCodes.length)]);
            // Each layer takes a random colour index from 0 to 15, independent of unitColor. The
            // unitColor parameter is not read in this method.
            p.m_128405_("Color", level.f_46441_.m_188503_(16));
            patterns.add(p);
        }
        tag.m_128365_("Patterns", patterns);
        // Returns the whole item stack written to NBT, not just the pattern sub-tag.
        return banner.m_41739_(new CompoundTag());
    }

    /* ------------------------------------------------------------------ */
    /* ADD RECRUIT (con rate limiting 128 tick) */
    /* ------------------------------------------------------------------ */
    public static void addRecruit(String id, UUID recruit, ServerLevel level, BlockPos spawnPos) {
        // Every step, including claim lookups and NPC-group updates, runs while holding
        // FACTION_LOCK.
        synchronized (FACTION_LOCK) {
            // --- never admit attackers to a faction ---
            Entity ent = level.m_8791_(recruit);
            // The entity lookup gives null for an entity that is not loaded. In that case the
            // attacker, owner and team checks below are all skipped.
            if (ent instanceof AbstractRecruitEntity attacker) {
                if (attacker.getPersistentData().m_128471_("VR_Attacker")) {
                    return; // attacker entities must never enter a faction
                }
            }

            // --- never admit player-owned recruits ---
            if (ent instanceof AbstractRecruitEntity owned) {
                // Any positive probe in isRecruitPlayerOwned keeps the recruit out of every AI
                // faction.
                if (isRecruitPlayerOwned(owned)) {
                    return; // player recruits must never enter an AI faction
                }
            }

            // Game time, used for the cooldown check and for arming the cooldown.
            long now = level.m_46467_();

            // Se il recruit appartiene già a un team che conosce questa fazione,
            // usa quella al posto dell'id generico. Cosi' i recruit non "saltano"
            // tra fazioni
            if (ent instanceof AbstractRecruitEntity teamRecruit) {
                // A recruit already on the team of a known faction stays there, overriding the id
                // passed in, so recruits do not hop between factions.
                String currentTeam = level.m_6188_().m_83500_(teamRecruit.m_6302_()) != null
                        ? level.m_6188_().m_83500_(teamRecruit.m_6302_()).m_5758_()
                        : null;
                // A team that is not a registered faction, such as a player's team, leaves the id
                // unchanged.
                if (currentTeam != null && factions.containsKey(currentTeam)) {
                    id = currentTeam;
                }
            }
            // Read after the team remap, so the cooldown belongs to the faction the recruit
            // actually joins.
            long nextAllowed = ADD_RECRUIT_COOLDOWN.getOrDefault(id, 0L);

            VillageFaction existing = factions.get(id);

            // --- Valutazione preliminare (prima del claim) ---
            boolean prelimInitialized = existing != null
                    && existing.center != null
                    && existing.centerLocked;

            // This looser readiness test only needs a locked centre, so the short path can start
            // before roads or a claim exist, as long as an earlier call armed the cooldown.
            boolean onCooldown = prelimInitialized && now < nextAllowed;

            if (DEBUG) {
                System.out.println("=== [VR DEBUG] addRecruit START ===");
                System.out.println("[VR DEBUG] id=" + id + " recruit=" + recruit + " spawnPos=" + spawnPos);
                System.out.println("[VR DEBUG] prelimInitialized=" + prelimInitialized + " cooldown=" + onCooldown);
            }

            // Cooldown path: the recruit is still added to the faction, a centre and its NPC
            // group. Claim redirection, recording new centres and the first-recruit claim are
            // skipped.
            if (onCooldown) {
                // In cooldown: aggiunge il recruit alla fazione e al suo centro,
                // senza ri-triggerare ensureVillageClaim.
                VillageFaction faction = getOrCreate(id);
                // Membership is recorded before the group assignment, matching the full path.
                faction.addRecruit(recruit);
                // Even in cooldown, keep assigning the nearest center
                BlockPos centerPos = getNearestCenterOfFaction(level, faction, spawnPos);
                // The centre falls back from the nearest known centre to the primary centre, and
                // then to the spawn position.
                if (centerPos == null) {
                    centerPos = (faction.center != null ? faction.center : spawnPos);
                }
                // Attackers were already turned away above, so this guard only repeats that check
                // before the group and goal updates.
                if (!(ent instanceof AbstractRecruitEntity attacker
                        && attacker.getPersistentData().m_128471_("VR_Attacker"))) {
                    // Village goals are applied only when the entity is loaded as a recruit; an
                    // unloaded one only joins the group by UUID.
                    VillageNPCGroupManager.addMember(level, id, centerPos, recruit);
                    if (ent instanceof AbstractRecruitEntity goalRecruit) {
                        VillageGoalInjector.applyVillageGoals(goalRecruit, id);
                    }
                }
                VillageFactionSaveData.get(level).m_77762_();
                return; // niente triggerClaim
            }

            // --- 1) determine the current team of the recruit entity ---
            String currentTeam = null;
            // Reads the team a second time to decide whether the claim owner may override the id.
            if (ent instanceof AbstractRecruitEntity teamRecruit) {
                var team = level.m_6188_().m_83500_(teamRecruit.m_6302_());
                if (team != null)
                    currentTeam = team.m_5758_();
            }

            // --- 2) recupera/creazione fazione "id" ---
            // Check which faction claims this position
            String claimFaction = VillageClaimIntegration.getFactionIdAt(level, spawnPos);

            // Don't remap if recruit already belongs to a faction
            boolean recruitHasTeam = currentTeam != null && factions.containsKey(currentTeam);

            // The claim owner replaces the id only for recruits without a known faction team.
            if (!recruitHasTeam && claimFaction != null && !claimFaction.equals(id)) {
                id = claimFaction;
            }
            // The faction may be created here with no centre. In that case it stays without one
            // until ensureFactionExists or syncCentersFromClaims sets it.
            VillageFaction faction = getOrCreate(id);

            // --- Resolve the nearest center; record it as additional center if new ---
            BlockPos centerPos = getNearestCenterOfFaction(level, faction, spawnPos);
            // If the faction has no known centre, the spawn position itself becomes the recruit's
            // group centre.
            if (centerPos == null) {
                centerPos = spawnPos;
            }
            // A resolved centre is recorded as additional only when the faction already has a
            // primary centre and does not list it yet. A spawn-position fallback on a centreless
            // faction is not recorded.
            if (faction.center != null &&
                    !centerPos.equals(faction.center) &&
                    !faction.additionalCenters.contains(centerPos)) {
                faction.additionalCenters.add(centerPos);
                VillageFactionSaveData.get(level).m_77762_();
            }

            // --- Add recruit to faction ---
            faction.addRecruit(recruit);

            // --- Assign to the resolved center (+ attacker skip) ---
            if (!(ent instanceof AbstractRecruitEntity attacker)
                    || !attacker.getPersistentData().m_128471_("VR_Attacker")) {
                // The group is keyed by faction id and centre, so recruits near different centres
                // of one faction land in different groups.
                VillageNPCGroupManager.addMember(level, id, centerPos, recruit);
                if (ent instanceof AbstractRecruitEntity goalRecruit) {
                    VillageGoalInjector.applyVillageGoals(goalRecruit, id);
                }
            }

            // Assicura il claim alla fazione al primo recruit.
            if (faction.recruits.size() == 1 && faction.center != null) {
                // Fires when the count is exactly 1 after adding, so the claim request runs only
                // for the first recruit. For example, a second recruit (size 2) never triggers it.
                String factionIdAtCenter = VillageClaimIntegration.getFactionIdAt(level, faction.center);
                if (factionIdAtCenter == null) {
                    // A claim is requested only if no faction already claims the centre.
                    VillageClaimIntegration.ensureVillageClaim(level, faction);
                }
            }

            // The save data is flagged dirty whether or not anything changed on this path.
            VillageFactionSaveData.get(level).m_77762_();

            // --- Valutazione post-operazione per impostare il cooldown ---
            boolean fullyInitialized = faction.center != null
                    && faction.centerLocked
                    && faction.recruits.size() > 0
                    && faction.roadsGenerated
                    && VillageClaimIntegration.getFactionIdAt(level, faction.center) != null
                    && FactionEvents.recruitsFactionManager.getFactionByStringID(id) != null;

            // All six conditions must hold, including roads done. A village whose roads are still
            // pending keeps taking the full path for every recruit.
            if (fullyInitialized) {
                // Arms the ADD_RECRUIT_COOLDOWN_TICKS window that lets the next recruits take the
                // short path.
                ADD_RECRUIT_COOLDOWN.put(id, now + ADD_RECRUIT_COOLDOWN_TICKS);
            }

            if (DEBUG) {
                System.out.println("[VR DEBUG] addRecruit END id=" + id + " fullyInitialized=" + fullyInitialized);
            }
        }
    }

    /* ------------------------------------------------------------------ */
    /* REMOVE RECRUIT */
    /* ------------------------------------------------------------------ */
    public static void removeRecruit(String id, UUID recruit, ServerLevel level) {
        synchronized (FACTION_LOCK) {
            // An unknown id does nothing and flags no save.
            VillageFaction faction = factions.get(id);
            if (faction != null) {
                // The recruit is only removed from the faction's own record; its NPC-group
                // membership is not touched here.
                faction.removeRecruit(recruit);
                VillageFactionSaveData.get(level).m_77762_();
                System.out.println("[VR DEBUG] Recruit rimosso da " + id + ": " + recruit);
            }
        }
    }

    /* ------------------------------------------------------------------ */
    /* FIND NEAREST CENTER FOR A FACTION */
    /* ------------------------------------------------------------------ */
    public static BlockPos getNearestCenterOfFaction(ServerLevel level, VillageFaction faction, BlockPos from) {
        // With no faction there is no centre, even if claims exist for it.
        if (faction == null)
            return null;
        // Without a reference position there is nothing to compare, so the first available centre
        // is returned: primary, then additional, then claim.
        if (from == null) {
            if (faction.center != null)
                return faction.center;
            // Null entries in the additional centres are skipped.
            for (BlockPos c : faction.additionalCenters) {
                if (c != null)
                    return c;
            }
            // Last chance: the first center known to the claim integration
            // for this faction.
            if (level != null) {
                // Claim centres are only consulted with a non-null level and when the faction
                // itself records no centre.
                for (BlockPos c : VillageClaimIntegration.getCentersForFaction(level, faction.id)) {
                    if (c != null)
                        return c;
                }
            }
            return null;
        }

        // The primary centre seeds the search; a missing primary starts at maximum distance so any
        // additional centre wins.
        BlockPos best = faction.center;
        double bestDist = (best != null) ? best.m_123331_(from) : Double.MAX_VALUE;

        // Picks the closest centre by squared distance; on a tie the earlier candidate is kept.
        for (BlockPos c : faction.additionalCenters) {
            double d = c.m_123331_(from);
            if (d < bestDist) {
                bestDist = d;
                best = c;
            }
        }

        // Fallback when the faction has no recorded centers: use the closest
        // center known to the claim integration.
        if (best == null && level != null) {
            // Claim centres are ranked only when neither the primary nor any additional centre
            // exists.
            for (BlockPos c : VillageClaimIntegration.getCentersForFaction(level, faction.id)) {
                double d = c.m_123331_(from);
                if (d < bestDist) {
                    bestDist = d;
                    best = c;
                }
            }
        }

        // Null when the faction and its claims have no centres at all.
        return best;
    }

    /* ------------------------------------------------------------------ */
    /* SYNC CENTERS FROM CLAIMS */
    /* ------------------------------------------------------------------ */
    /**
     * Adds the claim centers missing from the faction's centers, seeding
     * 'center' if it is null.
     */
    public static void syncCentersFromClaims(ServerLevel level, VillageFaction faction) {
        if (faction == null)
            return;
        // With no claim centres, the faction is left unchanged and no save is flagged.
        List<BlockPos> centers = VillageClaimIntegration.getCentersForFaction(level, faction.id);
        if (centers.isEmpty())
            return;

        // Tracks whether anything changed, so the save is flagged only when needed.
        boolean dirty = false;

        // Ensure center is initialized if missing
        if (faction.center == null) {
            // A missing primary centre is seeded from the first claim centre, which the loop then
            // skips as the same column.
            faction.center = centers.get(0);
            dirty = true;
        }

        // Claim centres are compared by x and z only, so a claim centre at another height in the
        // same column never adds a duplicate. For example, (10,64,20) matches a centre at
        // (10,70,20).
        for (BlockPos c : centers) {
            // Skip if matches existing center
            if (sameColumn(c, faction.center))
                continue;
            // Skip if matches existing additional
            if (faction.additionalCenters.stream().anyMatch(a -> sameColumn(a, c)))
                continue;

            // Positions already in the list count by column too, so heights of existing centres
            // are never changed.
            faction.additionalCenters.add(c);
            dirty = true;
        }

        // The save is flagged only if the primary centre was seeded or a centre was added.
        if (dirty) {
            VillageFactionSaveData.get(level).m_77762_();
        }
    }

    /**
     * A null on either side counts as a different column.
     */
    private static boolean sameColumn(BlockPos a, BlockPos b) {
        return a != null && b != null && a.m_123341_() == b.m_123341_() && a.m_123343_() == b.m_123343_();
    }

    /* ------------------------------------------------------------------ */
    /* GET ALL CENTERS OF FACTION */
    /* ------------------------------------------------------------------ */
    public static List<BlockPos> getAllCentersOfFaction(VillageFaction faction) {
        // Builds a new list on each call, with the primary centre first, so callers can change it
        // without affecting the faction.
        List<BlockPos> centers = new ArrayList<>();
        if (faction == null)
            return centers;

        if (faction.center != null)
            centers.add(faction.center);
        // A null additional-centres field is tolerated here and simply adds nothing.
        if (faction.additionalCenters != null && !faction.additionalCenters.isEmpty()) {
            centers.addAll(faction.additionalCenters);
        }
        return centers;
    }

    /* ------------------------------------------------------------------ */
    /* CLEANUP EMPTY FACTIONS */
    /* ------------------------------------------------------------------ */
    public static void cleanupEmptyFactions(ServerLevel level) {
        // The whole sweep holds FACTION_LOCK, so no faction is added or merged while entries are
        // being removed.
        synchronized (FACTION_LOCK) {
            // Removal goes through the iterator, which lets entries be dropped during the walk.
            Iterator<Map.Entry<String, VillageFaction>> it = factions.entrySet().iterator();
            while (it.hasNext()) {
                VillageFaction f = it.next().getValue();
                // Whether a faction counts as empty is decided entirely by
                // VillageFaction.isCompletelyEmpty.
                boolean isEmpty = f.isCompletelyEmpty(level);
                if (isEmpty) {
                    int extraCenters = f.additionalCenters != null ? f.additionalCenters.size() : 0;
                    int recruitsCount = f.recruits.size();
                    boolean hasClaim = VillageClaimIntegration.hasClaim(level, f.id);
                    boolean hasRecruitsFaction = FactionEvents.recruitsFactionManager.getFactionByStringID(f.id) != null;
                    System.out.println("[VR CLEANUP] Rimozione fazione " + f.id
                            + " perché: center=" + f.center
                            + ", extraCenters=" + extraCenters
                            + ", recruits=" + recruitsCount
                            + ", hasClaim=" + hasClaim
                            + ", hasRecruitsFaction=" + hasRecruitsFaction);
                    // Only the registry entry is dropped; the scoreboard team, the Recruits
                    // faction, claims and the CREATED_FACTIONS entry are left as they are.
                    it.remove();
                }
            }
            // Flags a save after every sweep, even when nothing was removed.
            VillageFactionSaveData.get(level).m_77762_();
        }
    }

    /**
     * Looked up once when the class initialises and reused for the identity checks in
     * findNearestRecruitBlock. The re-centre step in ensureFactionExists reads
     * ModBlocks.RECRUIT_BLOCK directly instead.
     */
    private static final Block RECRUIT_BLOCK = ModBlocks.RECRUIT_BLOCK.get();

    // ==========================================================
    // Attacker selection helper: returns the AI village faction
    // with alive recruits whose nearest claim center is closest
    // to the given point.
    // ==========================================================
    public static VillageFaction getNearestValidAttackerFaction(ServerLevel level, BlockPos origin) {
        // Works on a snapshot from getAllFactions, so the claim and entity lookups below run
        // without holding FACTION_LOCK.
        VillageFaction best = null;
        double bestDist = Double.MAX_VALUE;

        // Only AI village factions are considered, which includes rebels and, when the config
        // allows it, orphan Recruits factions.
        for (VillageFaction vf : getAllFactions()) {
            if (!isAiVillageFaction(vf.id))
                continue;

            // Distance is measured to claim centres only; the faction's own recorded centres are
            // not used here.
            List<BlockPos> centers = VillageClaimIntegration.getCentersForFaction(level, vf.id);
            if (centers.isEmpty())
                continue;

            // Keeps the claim centre closest to origin by squared distance.
            BlockPos nearest = centers.stream()
                    .min((a, b) -> Double.compare(a.m_123331_(origin), b.m_123331_(origin)))
                    .orElse(null);
            if (nearest == null)
                continue;

            // Checked after the cheaper centre lookup. A faction with no living member in any of
            // its NPC groups cannot be the attacker.
            if (!hasAliveRecruits(level, vf.id))
                continue;

            // Ranks factions by squared distance to their nearest claim centre; on a tie the
            // earlier faction in the snapshot wins.
            double dist = nearest.m_123331_(origin);
            if (dist < bestDist) {
                bestDist = dist;
                best = vf;
            }
        }
        return best;
    }

    public static boolean hasAliveRecruits(ServerLevel level, String factionId) {
        // Every NPC group in the level is walked, so the cost grows with the total number of
        // groups.
        Map<String, VillageNPCGroupManager.NPCGroup> groups = VillageNPCGroupManager.getAllGroups(level);
        for (VillageNPCGroupManager.NPCGroup g : groups.values()) {
            // Any group whose id begins with factionId counts as belonging to it.
            if (!g.groupID.startsWith(factionId))
                continue;
            // Members whose entity is not loaded are skipped, so unloaded recruits never count as
            // alive.
            for (UUID id : g.members) {
                Entity e = level.m_8791_(id);
                // Returns on the first loaded living member that is not dead or dying.
                if (e instanceof LivingEntity le && !le.m_21224_())
                    return true;
            }
        }
        // False when no matching group holds a loaded, living member.
        return false;
    }
}
