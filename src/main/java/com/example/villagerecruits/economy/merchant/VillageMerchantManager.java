/*
 * Keeps each village center of every faction supplied with merchant entities while the feature is
 * enabled, driven by a per-level tick. For each center it works out which merchant categories are
 * needed from the configured trade-slot count and drops records for categories no longer needed.
 * It then keeps one record per needed category, adopting a matching unrecorded merchant, spawning
 * a new one, or waiting out a respawn delay. Records, death times and undelivered emerald tax are
 * held in MerchantData, so every change calls markDirty. Tax is paid into live merchants first,
 * and whatever they do not take is parked and paid in on later ticks.
 */
package com.example.villagerecruits.economy.merchant;

import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.data.MerchantSaveData;
import com.example.villagerecruits.diplomacy.LeaderInteractionManager;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.example.villagerecruits.npcgroups.VillageUnderAttack;
import com.example.villagerecruits.structures.TowerFootprint;
import com.example.villagerecruits.structures.workers.PlayerBuildConsent;
import com.example.villagerecruits.util.VRSpawn;
import com.talhanation.workers.entities.MerchantEntity;
import com.talhanation.workers.init.ModEntityTypes;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.scores.PlayerTeam;
import net.minecraftforge.event.ForgeEventFactory;

public final class VillageMerchantManager {
    private VillageMerchantManager() {}

    /**
     * Half-width of the adoption search box, so the box spans about 97 blocks on each axis around
     * the center.
     */
    private static final double SCAN_RADIUS = 48.0;

    public static boolean enabled() { return VRConfig.COMMON.MERCHANT_ENABLED.get(); }

    public static void tick(ServerLevel level) {
        if (!enabled()) return;
        // The returned data object is not used; only the call itself matters here.
        MerchantSaveData.get(level);
        for (VillageFaction faction : VillageFactionManager.getAllFactions()) {
            if (faction == null || faction.id == null) continue;
            for (BlockPos center : VillageFactionManager.getAllCentersOfFaction(faction)) {
                if (center == null) continue;
                // Centers that fail this level check are skipped for this tick and retried on the
                // next.
                if (!level.m_143340_(center)) continue;
                ensureMerchantsFor(level, faction, center);
            }
        }
    }

    private static void ensureMerchantsFor(ServerLevel level, VillageFaction faction, BlockPos center) {
        long centerKey = VillageFaction.centerKey(center);
        int slots = VRConfig.COMMON.MERCHANT_TRADE_SLOTS.get();
        // A split gives two merchants (BUILD at index 0, WEAPON at index 1); otherwise a single
        // MIXED merchant sits at index 0.
        boolean split = MerchantResources.needsSplit(slots);
        List<MerchantData.Cat> needed = split
                ? List.of(MerchantData.Cat.BUILD, MerchantData.Cat.WEAPON) : List.<MerchantData.Cat>of(MerchantData.Cat.MIXED);

        List<MerchantData.Rec> recs = MerchantData.records(centerKey);
        // Only records whose category is set and no longer needed are removed, and each removal
        // also acts on its live entity; records with a null category are kept.
        recs.removeIf(r -> r.cat != null && !needed.contains(r.cat) ? fullRemove(level, r) : false);

        // The loop index becomes the merchant's station index, which picks its tower spot and its
        // spawn spot.
        for (int i = 0; i < needed.size(); i++) {
            MerchantData.Cat cat = needed.get(i);
            MerchantData.Rec rec = recForCat(recs, cat);
            if (rec == null) {
                rec = new MerchantData.Rec(null, cat, 0L);
                recs.add(rec);
                MerchantData.markDirty(level);
            }
            ensureOne(level, faction, center, centerKey, rec, i);
        }
        maybeWarnLeader(level, faction, center, centerKey);
    }

    /**
     * Always returns true, so removeIf drops every record it is called for, whether or not a live
     * entity was found.
     */
    private static boolean fullRemove(ServerLevel level, MerchantData.Rec r) {
        MerchantEntity e = liveByUuid(level, r.uuid);
        if (e != null) e.m_146870_();
        MerchantData.markDirty(level);
        return true;
    }

    private static MerchantData.Rec recForCat(List<MerchantData.Rec> recs, MerchantData.Cat cat) {
        for (MerchantData.Rec r : recs) if (r.cat == cat) return r;
        return null;
    }

    private static void ensureOne(ServerLevel level, VillageFaction faction, BlockPos center,
                                  long centerKey, MerchantData.Rec rec, int index) {
        // When the recorded entity cannot be found, the first unrecorded fake-owned merchant of
        // the faction's team near the center is taken over before any spawning is considered.
        MerchantEntity alive = liveByUuid(level, rec.uuid);
        if (alive == null) {
            List<MerchantEntity> adopt = findAdoptable(level, center, faction);
            if (!adopt.isEmpty()) {
                MerchantEntity a = adopt.get(0);
                rec.uuid = a.m_20148_();
                rec.deadSince = 0L;
                MerchantData.markDirty(level);
                alive = a;
            }
        }

        if (alive != null) {
            configureMerchant(alive, faction, center, index);
            if (rec.deadSince != 0L) { rec.deadSince = 0L; MerchantData.markDirty(level); }
            // Pending tax is paid in only while a live merchant exists.
            drainPendingInto(level, centerKey, alive);
            return;
        }

        long now = level.m_46467_();
        // A record that has no entity and no death time has never had a merchant, so it spawns at
        // once unless the village is under attack.
        if (rec.uuid == null && rec.deadSince == 0L) {
            if (VillageUnderAttack.isUnderAttack(level, faction.id, center)) return;
            spawnMerchant(level, faction, center, rec, index);
            return;
        }
        // The entity is known but missing, so the respawn timer starts now and spawning waits for
        // later ticks.
        if (rec.deadSince == 0L) {
            rec.deadSince = now;
            MerchantData.markDirty(level);
            return;
        }
        // The delay comes from the builder respawn setting; for example, deadSince 1000 with a
        // delay of 6000 allows a respawn from tick 7000, and only when the village is not under
        // attack.
        if (now - rec.deadSince >= VRConfig.COMMON.BUILDER_RESPAWN_TICKS.get()) {
            if (VillageUnderAttack.isUnderAttack(level, faction.id, center)) return;
            spawnMerchant(level, faction, center, rec, index);
        }
    }

    private static void spawnMerchant(ServerLevel level, VillageFaction faction, BlockPos center,
                                      MerchantData.Rec rec, int index) {
        try {
            EntityType<MerchantEntity> type = ModEntityTypes.MERCHANT.get();
            MerchantEntity m = type.m_20615_(level);
            if (m == null) return;
            BlockPos spot = anchorSpot(level, center, index);
            // The +0.5 offsets put the merchant in the middle of the block rather than on its
            // corner.
            m.m_7678_(spot.m_123341_() + 0.5, spot.m_123342_(), spot.m_123343_() + 0.5, 0.0F, 0.0F);
            ForgeEventFactory.onFinalizeSpawn(m, level, level.m_6436_(spot), MobSpawnType.MOB_SUMMONED, null, null);
            // The fake owner and the team set below are exactly what findAdoptable checks, so a
            // merchant spawned here can be taken over again later if its record loses track of it.
            m.setOwnerUUID(Optional.of(VillageFactionManager.FAKE_OWNER));
            m.setIsOwned(true);
            m.m_21530_();
            m.setFollowState(6);
            PlayerTeam team = level.m_6188_().m_83489_(faction.id);
            if (team != null) level.m_6188_().m_6546_(m.m_6302_(), team);
            level.m_7967_(m);

            configureMerchant(m, faction, center, index);
            rec.uuid = m.m_20148_();
            rec.deadSince = 0L;
            MerchantData.markDirty(level);
        } catch (Throwable ignored) {}
    }

    private static void configureMerchant(MerchantEntity m, VillageFaction faction, BlockPos center, int index) {
        // The display name follows the entity's own category from the trade engine, not the
        // record's category.
        MerchantData.Cat cat = MerchantTradeEngine.categoryOf(m);
        m.m_6593_(Component.m_237113_(nameFor(cat)));
        BlockPos tower = towerAnchor(center, index);
        if (tower != null) {
            m.m_21446_(tower, 1);
            double dx = m.m_20185_() - (tower.m_123341_() + 0.5);
            double dz = m.m_20189_() - (tower.m_123343_() + 0.5);
            // A squared distance above 9 means more than 3 blocks away on the horizontal plane;
            // for example, 4 blocks east gives 16, so the merchant is moved back onto the anchor
            // while keeping its yaw.
            if (dx * dx + dz * dz > 9.0 || Math.abs(m.m_20186_() - tower.m_123342_()) > 3) {
                m.m_21573_().m_26573_();
                m.m_7678_(tower.m_123341_() + 0.5, tower.m_123342_(), tower.m_123343_() + 0.5, m.m_146908_(), 0.0F);
            }
        } else {
            // Without a tower spot the merchant is bound to the village center using the
            // configured wander radius.
            m.m_21446_(center, VRConfig.COMMON.MERCHANT_WANDER_RADIUS.get());
        }
        // Remove the merchant's MerchantWorkGoal.
        stripWorkGoal(m);
    }

    /** Remove MerchantWorkGoal from a merchant's goalSelector (idempotent). */
    public static void stripWorkGoal(MerchantEntity m) {
        // Goals are collected first and removed afterwards, because removing them while looping
        // over the goal set would change that set mid-iteration.
        List<net.minecraft.world.entity.ai.goal.Goal> toRemove = new ArrayList<>();
        for (net.minecraft.world.entity.ai.goal.WrappedGoal w : m.f_21345_.m_148105_()) {
            if (w.m_26015_() instanceof com.talhanation.workers.entities.ai.MerchantWorkGoal) {
                toRemove.add(w.m_26015_());
            }
        }
        for (net.minecraft.world.entity.ai.goal.Goal g : toRemove) m.f_21345_.m_25363_(g);
    }

    private static String nameFor(MerchantData.Cat cat) {
        // Any category other than WEAPON, including null, gets the generic name.
        return cat == MerchantData.Cat.WEAPON ? "Village Arms Merchant" : "Village Merchant";
    }

    /** Tower anchor for a merchant's station. */
    private static BlockPos towerAnchor(BlockPos center, int index) {
        TowerFootprint.Print p = TowerFootprint.of(center);
        if (p == null) return null;
        // Fixed offsets from the footprint's minimum corner; if that column is not part of the
        // tower, null is returned and callers fall back to the village center.
        int ax = p.minX() + 24;
        int az = p.minZ() + 9;
        if (!p.occupies(ax, az)) return null;
        BlockPos base = new BlockPos(ax, p.baseY() + 1, az);
        // Index 0 uses the base spot and any higher index is one block further along +X; for
        // example, minX 100, minZ 200 and baseY 64 give (124,65,209), and (125,65,209) for index
        // 1.
        return index > 0 ? base.m_7918_(1, 0, 0) : base;
    }

    private static BlockPos anchorSpot(ServerLevel level, BlockPos center, int index) {
        BlockPos tower = towerAnchor(center, index);
        if (tower != null) return tower;
        // The radius is clamped to at least 1, and the random fraction is scaled to a full turn to
        // give the direction.
        int r = Math.max(1, VRConfig.COMMON.MERCHANT_WANDER_RADIUS.get());
        return VRSpawn.deploySpotAround(level, center, r, level.f_46441_.m_188500_() * Math.PI * 2.0);
    }

    private static MerchantEntity liveByUuid(ServerLevel level, UUID uuid) {
        if (uuid == null) return null;
        var e = level.m_8791_(uuid);
        // Returns an entity only when it is a MerchantEntity that passes both state checks; stale
        // or missing entities yield null.
        return e instanceof MerchantEntity m && m.m_6084_() && !m.m_213877_() ? m : null;
    }

    private static List<MerchantEntity> findAdoptable(ServerLevel level, BlockPos center,
                                                      VillageFaction faction) {
        AABB box = new AABB(center).m_82400_(SCAN_RADIUS);
        List<MerchantEntity> out = new ArrayList<>();
        for (MerchantEntity m : level.m_45976_(MerchantEntity.class, box)) {
            if (m.m_213877_() || !m.m_6084_()) continue;
            if (!VillageFactionManager.FAKE_OWNER.equals(m.getOwnerUUID())) continue;
            var t = m.m_5647_();
            // The team name must equal the faction id, the same team spawnMerchant joins.
            if (t == null || !faction.id.equals(t.m_5758_())) continue;
            // Merchants already recorded for any center are excluded, so one entity is never
            // claimed twice.
            if (isRegistered(m.m_20148_())) continue;
            out.add(m);
        }
        return out;
    }

    private static boolean isRegistered(UUID uuid) {
        return MerchantData.recordByUuid(uuid) != null;
    }

    /** Warn the faction leader, when within 96 blocks, that a merchant here has no emeralds.
     *  Rate-limited via {@link MerchantData#shouldWarn}. */
    private static void maybeWarnLeader(ServerLevel level, VillageFaction faction,
                                        BlockPos center, long centerKey) {
        // Only player factions are warned.
        if (!PlayerBuildConsent.isPlayerFaction(faction.id)) return;
        boolean anyBroke = false;
        for (MerchantData.Rec r : MerchantData.records(centerKey)) {
            MerchantEntity m = liveByUuid(level, r.uuid);
            if (m == null) continue;
            if (MerchantTradeEngine.countEmeralds(m) <= 0) { anyBroke = true; break; }
        }
        if (!anyBroke) return;
        ServerPlayer leader = null;
        for (ServerPlayer p : level.m_6907_()) {
            if (!LeaderInteractionManager.isFactionLeader(p, faction.id)) continue;
            // The distance is compared in squared form, so 96 blocks becomes 9216.
            if (p.m_20183_().m_123331_(center) <= 96.0 * 96.0) { leader = p; break; }
        }
        if (leader == null) return;
        // The rate limiter is checked last, so it is only consulted once a nearby leader and an
        // empty merchant have both been found.
        if (!MerchantData.shouldWarn(level, centerKey)) return;
        leader.m_5661_(Component.m_237113_(
                "§eYour village merchant here has no emeralds — deposit some so it can buy resources."),
                false);
    }

    /** Is this a merchant managed by the village system? (fake-owner adoptable OR a recorded
     *  merchant). */
    public static boolean isVillageMerchant(MerchantEntity m) {
        if (m == null) return false;
        // Returns true for either fake ownership or a record, so a recorded merchant counts even
        // without the fake owner.
        return VillageFactionManager.FAKE_OWNER.equals(m.getOwnerUUID()) || isRegistered(m.m_20148_());
    }

    /** Emerald tax credit. Routes emeralds to live merchants; whatever is not deposited is
     *  parked into {@link MerchantData#pendingEmeralds} and later drained via {@link #drainPendingInto}. */
    public static void creditTax(ServerLevel level, long centerKey, int amount) {
        if (level == null || centerKey == 0L || amount <= 0) return;
        int left = amount;
        // Merchants are filled in record order; for example, 50 emeralds with a first merchant
        // taking 30 and a second taking 20 leave nothing, while a missing second merchant leaves
        // 20 pending.
        for (MerchantData.Rec rec : MerchantData.records(centerKey)) {
            if (left <= 0) break;
            MerchantEntity m = liveByUuid(level, rec.uuid);
            if (m == null) continue;
            left -= MerchantTradeEngine.depositEmeralds(m, left);
        }
        if (left <= 0) return;
        MerchantData.addPendingEmeralds(level, centerKey, left);
    }

    /** Deposit as much pending tax as the given merchant accepts.
     *  Anything that doesn't fit stays pending. */
    private static void drainPendingInto(ServerLevel level, long centerKey, MerchantEntity m) {
        int pending = MerchantData.pendingEmeralds(centerKey);
        if (pending <= 0) return;
        int deposited = MerchantTradeEngine.depositEmeralds(m, pending);
        // Only the amount actually accepted is taken from the pending total.
        if (deposited > 0) MerchantData.takePendingEmeralds(level, centerKey, deposited);
    }

    /** Flag the merchant as dead so a later tick schedules a respawn. */
    public static void onMerchantDeath(ServerLevel level, UUID uuid) {
        long centerKey = MerchantData.centerOf(uuid);
        if (centerKey == 0L) return;
        MerchantData.Rec r = null;
        for (MerchantData.Rec rec : MerchantData.records(centerKey)) if (uuid.equals(rec.uuid)) { r = rec; break; }
        if (r == null) return;
        r.uuid = null;
        // The cleared UUID together with a non-zero death time puts the record on ensureOne's
        // respawn-timer path, though a matching unrecorded merchant can still be taken over before
        // the delay ends.
        r.deadSince = level.m_46467_();
        MerchantData.markDirty(level);
    }
}
