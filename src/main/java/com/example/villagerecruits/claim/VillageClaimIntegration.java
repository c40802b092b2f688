/*
 * Links village factions to the recruits claim system. It maps block positions to owning faction
 * ids and claim centers, and it creates, renames, transfers and removes claims. Reads use either
 * the saved claim list from getClaimData or the live ClaimEvents.recruitsClaimManager lookup by
 * chunk. Writes change the saved claims in place or replace the saved list with a copy, call
 * m_77762_ on the save data, and then refresh the live manager through addOrUpdateClaim, load or
 * broadcastClaimsToAll. Both claim creators build a 7x7 chunk square owned by the recruits faction
 * that has the same string id.
 */
package com.example.villagerecruits.claim;

import com.example.villagerecruits.data.VillageCenterOwnershipData;
import com.example.villagerecruits.data.VillageFactionSaveData;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.example.villagerecruits.structures.RoadGround;
import com.talhanation.recruits.ClaimEvents;
import com.talhanation.recruits.FactionEvents;
import com.talhanation.recruits.world.RecruitsClaim;
import com.talhanation.recruits.world.RecruitsClaimSaveData;
import com.talhanation.recruits.world.RecruitsFaction;
import com.talhanation.recruits.world.RecruitsPlayerInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;

/**
 * Stateless helpers. The class itself holds no state, and all shared state lives in
 * RecruitsClaimSaveData, the static recruits managers and the VillageFactionManager data.
 */
public class VillageClaimIntegration {

    /**
     * Every claim read and write resolves its level through these two chained calls, so callers
     * may pass any ServerLevel and still reach the same claim data.
     */
    private static ServerLevel getOverworld(ServerLevel level) {
        return level.m_7654_().m_129783_();
    }

    /**
     * Despite the name, this returns the owner of the first saved claim whose chunk set contains
     * the chunk of pos, at any distance from that claim's center. It returns null when no claim
     * contains that chunk.
     */
    public static String getFactionIdAtClaimCenter(ServerLevel level, BlockPos pos) {
        if (pos == null) return null;
        ChunkPos chunk = new ChunkPos(pos);
        RecruitsClaimSaveData data = getClaimData(level);
        for (RecruitsClaim c : data.getAllClaims()) {
            if (c.containsChunk(chunk))
                return c.getOwnerFactionStringID();
        }
        return null;
    }

    public static BlockPos getClaimCenterAt(ServerLevel level, BlockPos pos) {
        if (pos == null) return null;
        ChunkPos chunk = new ChunkPos(pos);

        RecruitsClaimSaveData data = getClaimData(level);

        for (RecruitsClaim c : data.getAllClaims()) {
            if (c.containsChunk(chunk)) {
                ChunkPos center = c.getCenter();
                if (center == null) return null;

                // A claim's center chunk becomes a block position by taking each chunk coordinate
                // times 16 plus 8. For example, chunk (2, -3) gives x = 40 and z = -40. The y
                // value comes from RoadGround.groundCenterY at that column.
                int x = center.f_45578_ * 16 + 8;
                int z = center.f_45579_ * 16 + 8;

                int y = RoadGround.groundCenterY(level, x, z);
                return new BlockPos(x, y, z);
            }
        }
        return null;
    }

    /**
     * Collects one ground-level center for each claim owned by factionId. It skips null claims,
     * null owners and null centers. Every early exit returns the same empty mutable list after
     * logging why.
     */
    public static List<BlockPos> getCentersForFaction(ServerLevel level, String factionId) {
        List<BlockPos> result = new ArrayList<>();


        if (level == null || factionId == null) {
            System.out.println("[VR CLAIM] getCentersForFaction: level o factionId null");
            return result;
        }
        RecruitsClaimSaveData data = getClaimData(level);
        if (data == null) {
            System.out.println("[VR CLAIM] getCentersForFaction: ClaimSaveData null");
            return result;
        }
        List<RecruitsClaim> allClaims = data.getAllClaims();
        if (allClaims == null || allClaims.isEmpty()) {
            System.out.println("[VR CLAIM] getCentersForFaction: nessun claim trovato");
            return result;
        }
        for (RecruitsClaim claim : allClaims) {
            if (claim == null) continue;
            String owner = claim.getOwnerFactionStringID();
            if (owner == null) continue;
            if (owner.equals(factionId)) {
                ChunkPos chunk = claim.getCenter();
                if (chunk == null) continue;
                int x = chunk.f_45578_ * 16 + 8;
                int z = chunk.f_45579_ * 16 + 8;
                int y = RoadGround.groundCenterY(level, x, z);
                BlockPos center = new BlockPos(x, y, z);
                result.add(center);
            }
        }
        return result;
    }

    /**
     * The map is keyed by computed center, so two claims with the same center chunk keep only the
     * owner of the later claim in the saved list.
     */
    public static Map<BlockPos, String> getAllCentersWithFactions(ServerLevel level) {
        Map<BlockPos, String> result = new HashMap<>();

        RecruitsClaimSaveData data = getClaimData(level);
        for (RecruitsClaim claim : data.getAllClaims()) {
            ChunkPos chunk = claim.getCenter();
            if (chunk == null) continue;
            String faction = claim.getOwnerFactionStringID();
            if (faction == null) continue;
            int x = chunk.f_45578_ * 16 + 8;
            int z = chunk.f_45579_ * 16 + 8;

            int y = RoadGround.groundCenterY(level, x, z);
            BlockPos center = new BlockPos(x, y, z);
            // Unlike getCentersForFaction, this loop has no null check on the claim list or on
            // each claim.
            result.put(center, faction);
        }
        return result;
    }

    /**
     * The HashSet collapses several claims of one faction into a single id. Only owners whose id
     * starts with "village_" are returned.
     */
    public static Collection<String> getAllVillageFactionIDs(ServerLevel level) {

        Set<String> result = new HashSet<>();

        RecruitsClaimSaveData data = getClaimData(level);

        for (RecruitsClaim claim : data.getAllClaims()) {

            String faction = claim.getOwnerFactionStringID();

            if (faction == null) continue;
            if (!faction.startsWith("village_")) continue;

            result.add(faction);
        }

        return result;
    }

    /**
     * Package-private so other classes in this package can read the same save data through the
     * same level resolution.
     */
    static RecruitsClaimSaveData getClaimData(ServerLevel level) {
        return RecruitsClaimSaveData.get(getOverworld(level));
    }

    // ──────────────────────────────────────────────────────────────────────
    // Claim naming + owner transfer
    // ------------------------------------------------------------------

    /**
     * Display name for a faction's claims: its special name if set, otherwise
     * "Village " followed by the faction id.
     */
    public static String claimNameFor(VillageFaction faction) {
        // A null faction yields the plain name "Village" with no id appended.
        if (faction == null) return "Village";
        return faction.specialName != null ? faction.specialName : "Village " + faction.id;
    }

    /**
     * Rename all existing claims of this faction to the current {@link #claimNameFor} value.
     */
    public static void renameClaims(ServerLevel level, VillageFaction faction) {
        // Mutates matching claim objects inside the saved list itself rather than replacing the
        // list.
        if (level == null || faction == null) return;

        String name = claimNameFor(faction);
        ServerLevel overworld = getOverworld(level);
        RecruitsClaimSaveData data = getClaimData(level);
        boolean changed = false;

        for (RecruitsClaim c : data.getAllClaims()) {
            if (!faction.id.equals(c.getOwnerFactionStringID())) continue;
            // Claims that already carry the current name are skipped, so calling this again with
            // an unchanged name touches neither the live manager nor the save data.
            if (name.equals(c.getName())) continue;
            c.setName(name);
            // Each renamed claim is pushed to the live manager one by one, using the same resolved
            // level that getClaimData reads from.
            ClaimEvents.recruitsClaimManager.addOrUpdateClaim(overworld, c);
            changed = true;
        }

        // m_77762_ is only called when at least one claim was renamed.
        if (changed) data.m_77762_();
    }

    /**
     * Uses the first saved claim owned by factionId. If that claim has no center, the method
     * returns null without looking at later claims.
     */
    public static BlockPos getCenterFromClaim(ServerLevel level, String factionId) {
        RecruitsClaimSaveData data = getClaimData(level);
        for (RecruitsClaim c : data.getAllClaims()) {
            if (factionId.equals(c.getOwnerFactionStringID())) {
                ChunkPos chunk = c.getCenter();
                if (chunk == null) return null;
                int x = chunk.f_45578_ * 16 + 8;
                int z = chunk.f_45579_ * 16 + 8;
                int y = RoadGround.groundCenterY(level, x, z);
                return new BlockPos(x, y, z);
            }
        }
        return null;
    }

    /**
     * Returns true if any saved claim is owned by factionId. A null id is answered false before
     * the save data is read.
     */
    public static boolean hasClaim(ServerLevel level, String factionId) {
        if (factionId == null) return false;
        RecruitsClaimSaveData data = getClaimData(level);
        for (RecruitsClaim c : data.getAllClaims()) {
            if (factionId.equals(c.getOwnerFactionStringID())) return true;
        }
        return false;
    }

    // ──────────────────────────────────────────────────────────────────────
    // getFactionIdAt: usa il claim live del chunk; se assente, ripiega sul
    // claim del blocco recruits più vicino (entro 36 blocchi).
    // ──────────────────────────────────────────────────────────────────────

    public static String getFactionIdAt(ServerLevel level, BlockPos pos) {
        // The live claim of the chunk of pos wins. The nearby recruit block is consulted only when
        // the manager is null or has no claim for that chunk.
        if (pos == null)
            return null;

        ChunkPos posChunk = new ChunkPos(pos);

        // When level.m_7232_ is false for this chunk, no lookup is attempted and null is returned.
        if (!level.m_7232_(posChunk.f_45578_, posChunk.f_45579_))
            return null;

        if (ClaimEvents.recruitsClaimManager != null) {

            RecruitsClaim liveClaim = ClaimEvents.recruitsClaimManager.getClaim(posChunk);

            if (liveClaim != null)
                return liveClaim.getOwnerFactionStringID();
        }

        // Searches outward from pos with a limit of 36 passed to
        // VillageFactionManager.findNearestRecruitBlock. A null result ends the lookup.
        BlockPos nearest =
                VillageFactionManager.findNearestRecruitBlock(level, pos, 36);

        if (nearest == null)
            return null;

        // The fallback asks the live manager about the block's chunk, not the chunk of pos, so a
        // recruit block just inside a neighbouring claim lends that claim's owner to pos.
        ChunkPos blockChunk = new ChunkPos(nearest);

        if (!level.m_7232_(blockChunk.f_45578_, blockChunk.f_45579_))
            return null;

        if (ClaimEvents.recruitsClaimManager != null) {

            RecruitsClaim blockClaim = ClaimEvents.recruitsClaimManager.getClaim(blockChunk);

            if (blockClaim != null)
                return blockClaim.getOwnerFactionStringID();
        }

        return null;
    }

    /**
     * Ritorna una chiave univoca (packed long di ChunkPos del centro claim)
     * del claim live che copre {@code pos}. Null se il chunk non è caricato
     * o se non esiste un claim live con centro.
     */
    public static Long getClaimCenterKeyAt(ServerLevel level, BlockPos pos) {

        if (pos == null)
            return null;

        ChunkPos posChunk = new ChunkPos(pos);

        // Same m_7232_ gate as getFactionIdAt. Only the live manager is consulted here, never the
        // saved list.
        if (!level.m_7232_(posChunk.f_45578_, posChunk.f_45579_))
            return null;

        if (ClaimEvents.recruitsClaimManager != null) {

            RecruitsClaim claim = ClaimEvents.recruitsClaimManager.getClaim(posChunk);

            if (claim != null) {

                ChunkPos c = claim.getCenter();

                // The first center coordinate goes into the high 32 bits and the second into the
                // low 32 bits. The mask stops a negative second value from sign-extending over the
                // high half. For example, (1, -1) packs to 0x00000001FFFFFFFF.
                if (c != null)
                    return ((long) c.f_45578_ << 32) | (c.f_45579_ & 0xFFFFFFFFL);
            }
        }

        return null;
    }

    /**
     * Create a {@code faction.id}-owned 7x7 claim at an arbitrary center.
     * Returns false if any chunk of that area is already claimed or the
     * recruits faction for {@code faction.id} does not exist.
     */
    public static boolean createVillageClaimAt(ServerLevel level, VillageFaction faction, BlockPos center) {
        // All 49 chunks are checked before anything is built, so a conflict returns false with no
        // changes to save data or the live manager.
        if (faction == null || center == null)
            return false;

        ChunkPos centerChunk = new ChunkPos(center);
        // A radius of 3 covers dx and dz from -3 to 3, which is a 7x7 square of 49 chunks.
        int radius = 3;

        // The overlap check runs only when the live manager exists. Without it, the area is not
        // checked against existing claims.
        if (ClaimEvents.recruitsClaimManager != null) {
            for (int dx = -radius; dx <= radius; dx++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    ChunkPos checkChunk = new ChunkPos(centerChunk.f_45578_ + dx, centerChunk.f_45579_ + dz);
                    RecruitsClaim existingClaim = ClaimEvents.recruitsClaimManager.getClaim(checkChunk);
                    if (existingClaim != null) {
                        System.out.println("[VR EXP] createVillageClaimAt: chunk " + checkChunk
                                + " già rivendicato da " + existingClaim.getOwnerFactionStringID() + " → SKIP");
                        return false;
                    }
                }
            }
        }

        // The village faction must already exist as a recruits faction under the same string id.
        // Otherwise creation stops here and nothing is written.
        RecruitsFaction recruitsFaction = FactionEvents.recruitsFactionManager.getFactionByStringID(faction.id);
        if (recruitsFaction == null) {
            System.out.println("[VR EXP] createVillageClaimAt: fazione recruits non trovata per " + faction.id);
            return false;
        }

        RecruitsClaim claim = new RecruitsClaim(claimNameFor(faction), recruitsFaction);
        claim.setCenter(centerChunk);
        // The claim's player is VillageFactionManager.FAKE_OWNER, with a display name derived from
        // the faction id.
        claim.setPlayer(new RecruitsPlayerInfo(
                VillageFactionManager.FAKE_OWNER,
                VillageFactionManager.getVillageOwnerName(faction.id),
                recruitsFaction
        ));

        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                claim.addChunk(new ChunkPos(centerChunk.f_45578_ + dx, centerChunk.f_45579_ + dz));
            }
        }

        RecruitsClaimSaveData data = getClaimData(level);
        // Copies the saved list before appending, then hands the new list back through
        // setAllClaims.
        List<RecruitsClaim> all = new ArrayList<>(data.getAllClaims());
        all.add(claim);
        data.setAllClaims(all);
        data.m_77762_();

        ServerLevel overworld = getOverworld(level);
        // The live manager is updated after the save data, so both hold the new claim when the
        // method returns true.
        ClaimEvents.recruitsClaimManager.addOrUpdateClaim(overworld, claim);

        System.out.println("[VR EXP] Claim creato per espansione di " + faction.id + " @ " + centerChunk);
        return true;
    }

    /**
     * Creates the faction's 7x7 claim around faction.center, but returns early in four cases.
     * First, the center chunk is already claimed. Second, any chunk in the square is claimed.
     * Third, the faction already owns a claim anywhere. Fourth, no recruits faction matches
     * faction.id.
     */
    public static void ensureVillageClaim(ServerLevel level, VillageFaction faction) {
        if (faction == null || faction.center == null)
            return;

        // The center chunk is checked on its own first, so its log message names the block center
        // rather than a chunk.
        ChunkPos centerChunk = new ChunkPos(faction.center);
        if (ClaimEvents.recruitsClaimManager != null) {
            RecruitsClaim existingClaim = ClaimEvents.recruitsClaimManager.getClaim(centerChunk);
            if (existingClaim != null) {
                String existingFactionID = existingClaim.getOwnerFactionStringID();
                System.out.println("[VR DEBUG] ensureVillageClaim: centro " + faction.center
                        + " è già nel claim di " + existingFactionID + " → SKIP creazione nuovo claim");
                return;
            }
        }

        // The 7x7 overlap scan runs before the hasClaim check, so a faction whose square overlaps
        // its own existing claim exits with the overlap log.
        int radius = 3;

        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                ChunkPos checkChunk = new ChunkPos(
                        centerChunk.f_45578_ + dx,
                        centerChunk.f_45579_ + dz
                );

                if (ClaimEvents.recruitsClaimManager != null) {
                    RecruitsClaim existingClaim = ClaimEvents.recruitsClaimManager.getClaim(checkChunk);

                    if (existingClaim != null) {
                        System.out.println("[VR DEBUG] ensureVillageClaim: chunk " + checkChunk
                                + " è già nel claim di " + existingClaim.getOwnerFactionStringID()
                                + " → SKIP");
                        return;
                    }
                }
            }
        }

        // La fazione ha già un claim: niente da creare.
        if (hasClaim(level, faction.id))
            return;

        System.out.println("[VR DEBUG] Creo claim per villaggio " + faction.id);

        // Same creation steps as createVillageClaimAt: build the claim, give it FAKE_OWNER, fill
        // 49 chunks, save, then push it live.
        RecruitsFaction recruitsFaction =
                FactionEvents.recruitsFactionManager.getFactionByStringID(faction.id);

        if (recruitsFaction == null) {
            System.out.println("[VR DEBUG] ERRORE: fazione recruits non trovata per " + faction.id);
            return;
        }

        RecruitsClaim claim = new RecruitsClaim(claimNameFor(faction), recruitsFaction);

        claim.setCenter(centerChunk);

        claim.setPlayer(new RecruitsPlayerInfo(
                VillageFactionManager.FAKE_OWNER,
                VillageFactionManager.getVillageOwnerName(faction.id),
                recruitsFaction
        ));

        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                claim.addChunk(new ChunkPos(
                        centerChunk.f_45578_ + dx,
                        centerChunk.f_45579_ + dz
                ));
            }
        }

        RecruitsClaimSaveData data = getClaimData(level);

        List<RecruitsClaim> all =
                new ArrayList<>(data.getAllClaims());

        all.add(claim);

        data.setAllClaims(all);
        data.m_77762_();

        ServerLevel overworld = getOverworld(level);

        // No null check on the manager here. The earlier null checks only skip the overlap tests.
        ClaimEvents.recruitsClaimManager.addOrUpdateClaim(
                overworld,
                claim
        );

        System.out.println("[VR DEBUG] Claim creato per villaggio " + faction.id);
    }

    /**
     * Transfer to {@code newOwner} only the claims whose stored center is the chunk of
     * {@code center}. Returns true if anything actually changed.
     */
    public static boolean transferCenterClaimOwner(ServerLevel level, BlockPos center, String newOwner) {
        // The level is replaced with the resolved one at once, so getClaimData,
        // VillageCenterOwnershipData and the broadcast all use the same level.
        if (center == null || newOwner == null) return false;
        level = getOverworld(level);
        RecruitsFaction newFaction = FactionEvents.recruitsFactionManager.getFactionByStringID(newOwner);
        if (newFaction == null) return false;
        ChunkPos centerChunk = new ChunkPos(center);
        RecruitsClaimSaveData data = getClaimData(level);
        boolean changed = false;
        VillageFaction newVf = VillageFactionManager.getFaction(newOwner);
        // Iterates over a copy, although ownership and name are changed on the claim objects
        // shared with the save data.
        for (RecruitsClaim c : new ArrayList<>(data.getAllClaims())) {
            // Matches on stored center equality, not on chunk containment. A pos inside a claim
            // but off its center chunk changes nothing.
            if (centerChunk.equals(c.getCenter())) {
                c.setOwnerFaction(newFaction);
                // The claim is renamed only if newOwner is known to VillageFactionManager.
                // Otherwise the old name stays while ownership changes.
                if (newVf != null) c.setName(claimNameFor(newVf));
                changed = true;
            }
        }
        if (changed) {
            // The ownership registry records the caller's center BlockPos as given, not the
            // computed chunk center.
            data.m_77762_();
            // Also record the new owner of this center in the ownership registry
            VillageCenterOwnershipData.get(level).setOwner(center, newOwner);

            ClaimEvents.recruitsClaimManager.broadcastClaimsToAll(level);
        }
        return changed;
    }

    public static void transferAllClaimsOwner(
            ServerLevel level,
            String oldOwner,
            String newOwner
    ) {
        // Moves every claim of oldOwner to newOwner, renames them after the new faction, and
        // copies their centers into the new faction's additionalCenters. It removes at most one
        // center from the old faction, then saves, reloads the live manager and cleans up empty
        // factions.
        if (oldOwner == null || newOwner == null) return;

        RecruitsFaction newFaction =
                FactionEvents.recruitsFactionManager.getFactionByStringID(newOwner);

        if (newFaction == null) {
            // Se la nuova fazione non esiste, non procedere.
            System.out.println("[VR DEBUG] ERRORE: nuova fazione recruits non trovata: " + newOwner);
            return;
        }

        RecruitsClaimSaveData data = getClaimData(level);
        List<RecruitsClaim> all = new ArrayList<>(data.getAllClaims());

        boolean changed = false;

        // getOrCreate means the village faction for newOwner exists after this call even if
        // oldOwner owned no claims.
        VillageFaction vf = VillageFactionManager.getOrCreate(newOwner);

        // Seeded with the new faction's current centers so that a conquered center is never added
        // twice to additionalCenters.
        Set<BlockPos> existingCenters = new HashSet<>(vf.additionalCenters);

        if (vf.center != null) {
            existingCenters.add(vf.center);
        }

        // May be null. In that case no center is removed from the old side.
        VillageFaction oldFaction = VillageFactionManager.getFaction(oldOwner);
        ChunkPos conqueredChunk = null;

        // Trasferisci tutti i claim di oldOwner e aggiungi i loro centri al nuovo owner
        for (RecruitsClaim c : all) {
            // Identifies the claims of oldOwner by owner id.
            if (oldOwner.equals(c.getOwnerFactionStringID())) {
                // Keeps the first non-null center among oldOwner's claims. Only that one center is
                // later removed from the old faction.
                if (conqueredChunk == null) conqueredChunk = c.getCenter();
                c.setOwnerFaction(newFaction);
                c.setName(claimNameFor(vf));
                changed = true;

                ChunkPos centerChunk = c.getCenter();
                if (centerChunk != null) {
                    // These centers use a fixed y of 64 rather than groundCenterY. For example,
                    // chunk (2, -3) gives (40, 64, -40). The contains check and the later removals
                    // therefore match only stored centers that also have y 64.
                    BlockPos conqueredCenter = new BlockPos(
                            centerChunk.f_45578_ * 16 + 8,
                            64,
                            centerChunk.f_45579_ * 16 + 8
                    );

                    if (!existingCenters.contains(conqueredCenter)) {
                        vf.additionalCenters.add(conqueredCenter);
                        existingCenters.add(conqueredCenter);

                        // VillageFactionSaveData is resolved from the level as passed in, unlike
                        // the claim data, which goes through getOverworld.
                        VillageFactionSaveData.get(level).m_77762_();

                        System.out.println(
                                "[VR DEBUG] Centro conquistato aggiunto a " +
                                        newOwner + ": " + conqueredCenter
                        );
                    }
                }
            }
        }

        // Rimuovi dal vecchio owner solo il centro conquistato

        if (oldFaction != null) {

            // Nothing is removed from the old faction when none of its claims had a center.
            if (conqueredChunk != null) {

                BlockPos conqueredCenter = new BlockPos(
                        conqueredChunk.f_45578_ * 16 + 8,
                        64,
                        conqueredChunk.f_45579_ * 16 + 8
                );

                boolean removed = false;

                // If the conquered center was the old faction's main center, that field becomes
                // null. The same position is also removed from additionalCenters, and either
                // removal counts.
                if (oldFaction.center != null &&
                        oldFaction.center.equals(conqueredCenter)) {

                    oldFaction.center = null;
                    removed = true;
                }

                if (oldFaction.additionalCenters.remove(conqueredCenter)) {
                    removed = true;
                }

                if (removed) {

                    VillageFactionSaveData.get(level).m_77762_();

                    System.out.println(
                            "[VR DEBUG] Rimosso SOLO il centro conquistato da " +
                                    oldOwner
                    );
                }
            }
        }
        // Salva tutto se c'è stato un cambiamento
        if (changed) {
            // The copied list holds the same claim objects that were changed above, and
            // setAllClaims stores it back as the saved list.
            data.setAllClaims(all);
            data.m_77762_();

            ServerLevel overworld = getOverworld(level);
            // The live manager is reloaded from the saved data and then broadcast, instead of
            // being updated claim by claim.
            ClaimEvents.recruitsClaimManager.load(overworld);
            ClaimEvents.recruitsClaimManager.broadcastClaimsToAll(overworld);

            System.out.println("[VR DEBUG] Trasferiti claim da " + oldOwner + " a " + newOwner);

            // Cleanup runs only when some claim changed hands, because claim transfer can leave
            // factions without claims.
            VillageFactionManager.cleanupEmptyFactions(level);
        }

    }

    // ──────────────────────────────────────────────────────────────────────
    // Rimozione claim
    // ──────────────────────────────────────────────────────────────────────

    /**
     * Rimuove un claim dalla lista dei claim salvati e aggiorna la mappa in tempo reale.
     */
    public static void removeClaim(ServerLevel level, RecruitsClaim claim) {

        // A null claim is ignored before anything is logged or saved.
        if (claim == null) return;

        System.out.println("[VR DEBUG] Rimozione claim di " + claim.getOwnerFactionStringID());

        RecruitsClaimSaveData data = getClaimData(level);
        List<RecruitsClaim> all = new ArrayList<>(data.getAllClaims());
        // List.remove drops the first element equal to claim. If none matches, the unchanged list
        // is still saved, reloaded and broadcast.
        all.remove(claim);
        data.setAllClaims(all);
        data.m_77762_();

        ServerLevel overworld = getOverworld(level);

        // The live manager is reloaded from the updated save data and the result is broadcast.
        ClaimEvents.recruitsClaimManager.load(overworld);
        ClaimEvents.recruitsClaimManager.broadcastClaimsToAll(overworld);

        // Runs after the save and broadcast, so factions left without claims are handled against
        // the updated data.
        VillageFactionManager.cleanupEmptyFactions(level);
    }
}
