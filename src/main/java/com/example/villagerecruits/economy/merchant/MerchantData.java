package com.example.villagerecruits.economy.merchant;

import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.data.MerchantSaveData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;

/**
 * Central store of merchant state, held as statics. Mutators of the price, reserve, tax and pending
 * emerald maps mark {@link MerchantSaveData} dirty.
 */
public final class MerchantData {
    private MerchantData() {}

    /** Record category. */
    public enum Cat { BUILD, WEAPON, MIXED }

    /** A village merchant's record: its UUID, its category and when it died. */
    public static final class Rec {
        public UUID uuid;
        public Cat cat;
        /** Absolute game-time when the merchant died or went missing; 0 while it is there. */
        public long deadSince;
        public Rec(UUID uuid, Cat cat, long deadSince) {
            this.uuid = uuid; this.cat = cat; this.deadSince = deadSince;
        }
    }

    /** Merchant records, keyed by village centerPos.asLong(). */
    public static final Map<Long, List<Rec>> BY_CENTER = new HashMap<>();

    /** factionId -> (resource key -> units per 1 emerald). Absent key = never set -> use default. */
    public static final Map<String, Map<String, Integer>> PRICES = new HashMap<>();
    /** factionId -> (resource key -> units reserved). */
    public static final Map<String, Map<String, Integer>> RESERVES = new HashMap<>();
    /** centerKey -> gametime of the last warn (rate limit). */
    public static final Map<Long, Long> LAST_WARN = new HashMap<>();
    /** factionId -> (recruit_type -> tax % added to that recruit's price). */
    public static final Map<String, Map<String, Integer>> RECRUIT_TAX = new HashMap<>();
    /** centerKey -> emeralds held pending payout. */
    public static final Map<Long, Integer> PENDING_EMERALDS = new HashMap<>();

    /** The merchant records for one village (created on demand). */
    public static List<Rec> records(long centerKey) {
        // This stores an empty list for an unknown center, so a plain lookup still adds an entry
        // to BY_CENTER.
        return BY_CENTER.computeIfAbsent(centerKey, k -> new ArrayList<>());
    }

    /** The record of a merchant (any village), or null. */
    public static Rec recordByUuid(UUID uuid) {
        if (uuid == null) return null;
        for (List<Rec> list : BY_CENTER.values()) {
            for (Rec r : list) {
                if (uuid.equals(r.uuid)) return r;
            }
        }
        return null;
    }

    /** The village center (asLong) that holds a merchant's record, or 0 if none. */
    public static long centerOf(UUID uuid) {
        if (uuid == null) return 0L;
        for (Map.Entry<Long, List<Rec>> e : BY_CENTER.entrySet()) {
            for (Rec r : e.getValue()) {
                if (uuid.equals(r.uuid)) return e.getKey();
            }
        }
        return 0L;
    }

    // ---- prices / reserves / recruit tax ----

    public static int priceFor(ServerLevel level, String factionId, String resKey) {
        Map<String, Integer> m = PRICES.get(factionId);
        // A stored entry wins over the computed default and is returned unclamped.
        if (m != null) { Integer v = m.get(resKey); if (v != null) return v; }
        int base = VRConfig.COMMON.MERCHANT_PLAYER_DEFAULT_UNITS_PER_EMERALD.get();
        MerchantResources.Res res = MerchantResources.byKey(resKey);
        // An unknown resource key uses weight 1.0, so its default is the configured base.
        double w = res != null ? res.valueWeight : 1.0;
        // Worked default: with base 8 and weight 1.5 this gives round(12.0) = 12. With weight 0.05
        // it gives round(0.4) = 0, which is raised to 1, so the computed default is never below 1.
        return Math.max(1, (int) Math.round(base * w));
    }

    public static void setPrice(ServerLevel level, String factionId, String resKey, int unitsPerEmerald) {
        // Negative prices are stored as 0.
        PRICES.computeIfAbsent(factionId, k -> new HashMap<>()).put(resKey, Math.max(0, unitsPerEmerald));
        markDirty(level);
    }

    public static int reserveFor(String factionId, String resKey) {
        if (factionId == null || resKey == null) return 0;
        // While leader stock access is off, every reserve reads as 0, but stored values are kept.
        if (!VRConfig.COMMON.MERCHANT_LEADER_STOCK_ACCESS.get()) return 0;
        Map<String, Integer> m = RESERVES.get(factionId);
        if (m == null) return 0;
        Integer v = m.get(resKey);
        return v == null ? 0 : Math.max(0, v);
    }

    public static void setReserve(ServerLevel level, String factionId, String resKey, int reserve) {
        Map<String, Integer> m = RESERVES.computeIfAbsent(factionId, k -> new HashMap<>());
        int r = Math.max(0, reserve);
        // A zero reserve removes the key, so "absent" and "0" read the same.
        if (r == 0) m.remove(resKey); else m.put(resKey, r);
        markDirty(level);
    }

    // ---- recruit-buy tax (faction-level) ----

    /** Effective tax % for a recruit type: the faction's set value, else the type default, clamped to the cap. */
    public static int recruitTaxFor(String factionId, String recruitType) {
        if (factionId == null || recruitType == null) return 0;
        if (!VRConfig.COMMON.RECRUIT_BUY_TAX_ENABLED.get()) return 0;
        int max = VRConfig.COMMON.RECRUIT_TAX_MAX.get();
        Map<String, Integer> m = RECRUIT_TAX.get(factionId);
        if (m != null) {
            Integer v = m.get(recruitType);
            // The stored value is clamped on read as well, so a lowered cap also limits values set
            // earlier.
            if (v != null) return Math.max(0, Math.min(max, v));
        }
        return Math.max(0, Math.min(max, RecruitBuyPricing.defaultTaxFor(recruitType)));
    }

    public static void setRecruitTax(ServerLevel level, String factionId, String recruitType, int tax) {
        if (factionId == null || recruitType == null) return;
        int max = VRConfig.COMMON.RECRUIT_TAX_MAX.get();
        int t = Math.max(0, Math.min(max, tax));
        RECRUIT_TAX.computeIfAbsent(factionId, k -> new HashMap<>()).put(recruitType, t);
        markDirty(level);
    }

    // ---- pending emerald payments ----

    public static void addPendingEmeralds(ServerLevel level, long centerKey, int amount) {
        // Center 0 is rejected because centerOf uses 0 to mean "no village".
        if (amount <= 0 || centerKey == 0L) return;
        PENDING_EMERALDS.merge(centerKey, amount, Integer::sum);
        markDirty(level);
    }

    public static int pendingEmeralds(long centerKey) {
        return PENDING_EMERALDS.getOrDefault(centerKey, 0);
    }

    /** Deduct up to {@code amount}; returns how many were actually taken (never more than held). */
    public static int takePendingEmeralds(ServerLevel level, long centerKey, int amount) {
        if (amount <= 0) return 0;
        Integer have = PENDING_EMERALDS.get(centerKey);
        if (have == null || have <= 0) return 0;
        int taken = Math.min(have, amount);
        int left = have - taken;
        // The entry is removed at zero, so the map only holds positive balances.
        if (left <= 0) PENDING_EMERALDS.remove(centerKey); else PENDING_EMERALDS.put(centerKey, left);
        markDirty(level);
        return taken;
    }

    // ---- rate-limited warn ----

    /** True if a warn should fire now (and records the time), false if still cooling down. */
    public static boolean shouldWarn(ServerLevel level, long centerKey) {
        long now = level.m_46467_();
        Long last = LAST_WARN.get(centerKey);
        int cd = VRConfig.COMMON.MERCHANT_WARN_COOLDOWN_TICKS.get();
        // With cd 200 and last 1000, now 1150 gives false and now 1200 gives true. The first call
        // for a center always fires.
        if (last != null && now - last < cd) return false;
        // The time is recorded only when a warn fires, so suppressed calls do not extend the
        // cooldown.
        LAST_WARN.put(centerKey, now);
        return true;
    }

    public static void markDirty(ServerLevel level) {
        // With a null level the maps still change, but nothing is marked for saving.
        if (level != null) MerchantSaveData.get(level).m_77762_();
    }

    /** Drop all merchant state. */
    public static void reset() {
        // This does not mark save data dirty.
        BY_CENTER.clear();
        PRICES.clear();
        RESERVES.clear();
        LAST_WARN.clear();
        RECRUIT_TAX.clear();
        PENDING_EMERALDS.clear();
    }
}
