package com.example.villagerecruits.economy.materials;

import com.example.villagerecruits.claim.VillageClaimIntegration;
import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.data.VillageFactionSaveData;
import com.example.villagerecruits.economy.merchant.MerchantData;
import com.example.villagerecruits.faction.VillageFaction;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

/**
 * Per-faction material stock by {@link ResourceFamily}.
 *
 * <ul>
 *   <li>Credits through {@link #add} and {@link #addPhysical} are capped at {@link #capFor}.</li>
 *   <li>Reservations are honoured via {@code MerchantData.reserveFor(factionId, familyName)}.</li>
 *   <li>When physical stock is enabled, credits are booked as pending and debits settle against
 *       pending, then stored items, with any uncovered remainder booked as debt.</li>
 * </ul>
 */
public final class VillageMaterialStock {

    /**
     * Static utility, never instantiated.
     */
    private VillageMaterialStock() {
    }

    /** Raw banked units for one family (no reservation applied). */
    public static int get(VillageFaction faction, ResourceFamily family) {
        if (faction == null || family == null) return 0;
        // Negative stored values read as 0.
        return Math.max(0, faction.materials.getOrDefault(family, 0));
    }

    /** Units held back by merchant reservations for this family. */
    public static int reserve(VillageFaction faction, ResourceFamily family) {
        if (faction == null || family == null) return 0;
        return MerchantData.reserveFor(faction.id, family.name());
    }

    public static int spendable(VillageFaction faction, ResourceFamily family) {
        // Example: 10 banked with 4 reserved gives 6. A reserve larger than the stock gives 0,
        // never a negative.
        return Math.max(0, get(faction, family) - reserve(faction, family));
    }

    /**
     * Per-family stock cap: the configured maximum times the number of village centers the
     * faction holds (at least one). Re-derived on every call.
     */
    public static int capFor(ServerLevel level, VillageFaction faction) {
        int multiplier = VRConfig.COMMON.MAX_MATERIAL_STOCK.get();
        int villages = 1;
        if (level != null && faction != null) {
            try {
                List<BlockPos> centers =
                        VillageClaimIntegration.getCentersForFaction(level, faction.id);
                // A null or empty center list still counts as one village, and any failure in the
                // lookup also falls back to one.
                if (centers != null && !centers.isEmpty()) villages = centers.size();
            } catch (Throwable ignored) {
            }
        }
        // Clamp to int range
        long cap = (long) multiplier * villages;
        return (int) Math.min(Integer.MAX_VALUE, cap);
    }

    /** True when the faction can cover the whole bill right now. */
    public static boolean canAfford(VillageFaction faction, FamilyBill bill) {
        if (bill == null) return true;
        // Without a faction only an empty bill is affordable
        if (faction == null) return bill.totalUnits() <= 0;
        for (Map.Entry<ResourceFamily, Integer> e : bill.units.entrySet()) {
            if (spendable(faction, e.getKey()) < e.getValue()) return false;
        }
        return true;
    }

    /** Per-family shortfall (units missing) for a bill - empty when fully affordable. */
    public static EnumMap<ResourceFamily, Integer> shortfall(VillageFaction faction, FamilyBill bill) {
        EnumMap<ResourceFamily, Integer> out = new EnumMap<>(ResourceFamily.class);
        if (bill == null) return out;
        for (Map.Entry<ResourceFamily, Integer> e : bill.units.entrySet()) {
            // With a null faction spendable is 0, so every positive entry is reported as missing
            // in full.
            int missing = e.getValue() - spendable(faction, e.getKey());
            if (missing > 0) out.put(e.getKey(), missing);
        }
        return out;
    }

    /**
     * Debit every family in the bill from the faction stock. Checks the whole bill first,
     * debits only if all of it is affordable, otherwise changes nothing and returns false.
     */
    public static boolean spend(ServerLevel level, VillageFaction faction, FamilyBill bill) {
        // An empty bill succeeds without touching stock or save state.
        if (bill == null || bill.totalUnits() <= 0) return true;
        if (faction == null || !canAfford(faction, bill)) return false;
        boolean physical = VillagePhysicalStock.enabled();
        for (Map.Entry<ResourceFamily, Integer> e : bill.units.entrySet()) {
            // Each entry was checked against spendable stock in canAfford, so reserved units are
            // not debited here.
            faction.materials.merge(e.getKey(), -e.getValue(), Integer::sum);
            if (physical) settlePhysical(level, faction, e.getKey(), e.getValue());
        }
        markDirty(level);
        return true;
    }

    /**
     * Debits up to {@code units} of one family, clamped to the current stock (reservations are
     * ignored). Returns the units actually taken (0..units).
     */
    public static int take(ServerLevel level, VillageFaction faction, ResourceFamily family, int units) {
        if (faction == null || family == null || units <= 0) return 0;
        int have = get(faction, family);
        // Reservations are not honoured here, so this can take units that merchants hold back.
        int take = Math.min(units, have);
        if (take <= 0) return 0;
        faction.materials.merge(family, -take, Integer::sum);
        if (VillagePhysicalStock.enabled()) settlePhysical(level, faction, family, take);
        markDirty(level);
        return take;
    }

    /** Settles a debit physically: pending units first, then stored items. Any excess removed
     *  beyond what was needed goes back to pending; whatever could not be covered is booked
     *  as debt. */
    private static void settlePhysical(ServerLevel level, VillageFaction faction,
                                       ResourceFamily family, int units) {
        // Example: pending 3 and a debit of 10 clears pending and leaves 7. If 9 units are
        // removed, 2 go back to pending. If only 5 are removed, 2 are booked as debt.
        int fromPending = Math.min(VillagePhysicalStock.pendingGet(faction, family), units);
        if (fromPending > 0) VillagePhysicalStock.pendingAdd(faction, family, -fromPending);
        int left = units - fromPending;
        if (left <= 0) return;
        // Without a level no items are removed, so the whole remainder becomes debt.
        int removed = level == null ? 0
                : VillagePhysicalStock.removeUnits(level, faction, family, left);
        if (removed >= left) {
            if (removed > left) VillagePhysicalStock.pendingAdd(faction, family, removed - left);
        } else {
            VillagePhysicalStock.debtAdd(faction, family, left - removed);
        }
    }

    /** Refund a bill (e.g. an order cancelled/blocked after stock was committed). */
    public static void refund(ServerLevel level, VillageFaction faction, FamilyBill bill) {
        if (faction == null || bill == null) return;
        for (Map.Entry<ResourceFamily, Integer> e : bill.units.entrySet()) {
            // Goes through creditImport, so a refund can push stock past capFor.
            creditImport(level, faction, e.getKey(), e.getValue()); // committed units come back whole
        }
    }

    /**
     * Credits one family, capped at {@link #capFor}. Accepted units are booked as pending when
     * physical stock is enabled.
     */
    public static void add(ServerLevel level, VillageFaction faction, ResourceFamily family, int amount) {
        if (faction == null || family == null || amount <= 0) return;
        int cap = capFor(level, faction);
        int now = faction.materials.getOrDefault(family, 0);
        // Negative stock counts as zero here. Example: cap 64, stock 60, amount 10 accepts 4,
        // leaving 64 with 4 booked as pending.
        int accepted = Math.min(cap - Math.max(0, now), amount);
        if (accepted <= 0) return; // stock already at cap
        faction.materials.put(family, Math.max(0, now) + accepted);
        if (VillagePhysicalStock.enabled()) {
            VillagePhysicalStock.pendingAdd(faction, family, accepted);
        }
        markDirty(level);
    }

    /**
     * Credits units that already exist as physical items, so nothing is booked as pending.
     * Capped at {@link #capFor}.
     */
    public static void addPhysical(ServerLevel level, VillageFaction faction, ResourceFamily family, int units) {
        if (faction == null || family == null || units <= 0) return;
        int cap = capFor(level, faction);
        int now = Math.max(0, faction.materials.getOrDefault(family, 0));
        // The outer max keeps stock that is already above the cap, from uncapped imports, from
        // being cut down. Example: cap 64, stock 70, units 5 stays at 70; stock 60, units 10
        // becomes 64.
        faction.materials.put(family, Math.max(now, Math.min(cap, now + units)));
        markDirty(level);
    }

    /**
     * Credits imported units without applying {@link #capFor}. The units are booked as pending
     * when physical stock is enabled.
     */
    public static void creditImport(ServerLevel level, VillageFaction faction, ResourceFamily family, int units) {
        if (faction == null || family == null || units <= 0) return;
        // This can push stock above capFor, after which add accepts nothing until stock drops
        // below the cap.
        faction.materials.merge(family, units, Integer::sum);
        if (VillagePhysicalStock.enabled()) {
            VillagePhysicalStock.pendingAdd(faction, family, units);
        }
        markDirty(level);
    }

    private static void markDirty(ServerLevel level) {
        if (level != null) {
            VillageFactionSaveData.get(level).m_77762_();
        }
    }
}
