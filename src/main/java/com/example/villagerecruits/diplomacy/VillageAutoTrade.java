package com.example.villagerecruits.diplomacy;

import com.example.villagerecruits.announce.VillageAnnouncer;
import com.example.villagerecruits.assessment.FactionAssessment;
import com.example.villagerecruits.assessment.FactionAssessmentManager;
import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.economy.materials.FamilyBill;
import com.example.villagerecruits.economy.materials.ResourceFamily;
import com.example.villagerecruits.economy.materials.VillageEquipmentStock;
import com.example.villagerecruits.economy.materials.VillageMaterialStock;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.talhanation.recruits.FactionEvents;
import com.talhanation.recruits.world.RecruitsDiplomacyManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

/**
 * Status-based auto-trade between AI village factions.
 *
 * Surplus and shortage are derived from the economy (stock vs. cap for
 * families; stock vs. fixed thresholds for equipment), so a reconciler that
 * runs on a cadence and exchanges goods between nearby territories produces
 * trade from the simulation alone.
 *
 *   tick(level):
 *     for each ordered pair of non-enemy AI village factions in range:
 *       pick the best (resource X surplus at A, resource Y surplus at B)
 *         where X is not in surplus at B and Y is not in surplus at A,
 *         preferring pairs that relieve LOW stocks
 *       transfer amount = min(exportable, importable)
 *       apply through the stock ledgers (spend A, add B; spend B, add A)
 *       announce the trade
 *       apply cooldown to the pair
 */
public class VillageAutoTrade {

    /** Equipment resources eligible for auto-trade. */
    private static final String[] TRADEABLE_EQUIPMENT_KEYS = {
        "iron_ingot", "copper_ingot", "gold_ingot", "leather",
        "food_grain", "food_meat",
        "minecraft:diamond"
    };

    /** Cooldown ledger: factionA|factionB (A sorted before B) -> earliest next trade tick. */
    private static final Map<String, Long> PAIR_COOLDOWNS = new HashMap<>();

    public static void tick(ServerLevel level) {
        if (!VRConfig.COMMON.TRADE_ENABLED.get()) return;
        RecruitsDiplomacyManager diplo = FactionEvents.recruitsDiplomacyManager;
        if (diplo == null) return;

        boolean familiesOn = VRConfig.COMMON.MATERIALS_ENABLED.get();
        boolean equipmentOn = VRConfig.COMMON.EQUIPMENT_MATERIALS_ENABLED.get();
        // With both switches off the resource list would be empty, so the pass stops early.
        if (!familiesOn && !equipmentOn) return;

        int radius = VRConfig.COMMON.ATTACK_RADIUS.get();
        // The cast happens before multiplying so a large radius cannot overflow int. Radius 100
        // gives 10000, compared against squared distances.
        double radiusSq = (double) radius * radius;
        long now = level.m_46467_();

        // The loops iterate over a copy of the assessments.
        List<FactionAssessment> all = new ArrayList<>(FactionAssessmentManager.getAll());
        List<Resource> resources = tradeableResources(familiesOn, equipmentOn);

        for (FactionAssessment a : all) {
            if (a == null || a.factionID == null) continue;
            if (!VillageFactionManager.isAiVillageFaction(a.factionID)) continue;
            for (FactionAssessment b : all) {
                if (b == null || b.factionID == null) continue;
                // Requiring a strictly smaller first ID skips self-pairs and the mirrored (b, a)
                // visit, so each pair is checked once per tick and its cooldown key always puts
                // the smaller ID first.
                if (a.factionID.compareTo(b.factionID) >= 0) continue; // only ordered once
                if (!VillageFactionManager.isAiVillageFaction(b.factionID)) continue;

                // Trade allowed with anyone not an enemy (neutral trade ok).
                if (diplo.getRelation(a.factionID, b.factionID) == RecruitsDiplomacyManager.DiplomacyStatus.ENEMY) continue;

                String pairKey = a.factionID + "|" + b.factionID;
                // A pair with no ledger entry defaults to 0, so it can trade on the first pass.
                if (now < PAIR_COOLDOWNS.getOrDefault(pairKey, 0L)) continue;

                if (!withinRange(a, b, radiusSq)) continue;

                VillageFaction fa = VillageFactionManager.getFaction(a.factionID);
                VillageFaction fb = VillageFactionManager.getFaction(b.factionID);
                if (fa == null || fb == null) continue;

                if (tryTrade(level, fa, fb, resources)) {
                    // The cooldown is set only when goods actually moved, so a pair with nothing
                    // to swap is checked again on the next tick.
                    PAIR_COOLDOWNS.put(pairKey, now + VRConfig.COMMON.TRADE_COOLDOWN_TICKS.get());
                }
            }
        }
    }

    /** Any center of A within {@code radiusSq} (squared distance) of any center of B. */
    private static boolean withinRange(FactionAssessment a, FactionAssessment b, double radiusSq) {
        for (BlockPos pa : a.centers) {
            for (BlockPos pb : b.centers) {
                // The first close pair of centers is enough. A faction with no centers is never in
                // range.
                if (pa.m_123331_(pb) <= radiusSq) return true;
            }
        }
        return false;
    }

    /* ---------------------------------------------------------- */
    /*  Resource abstraction across families + equipment             */
    /* ---------------------------------------------------------- */

    private enum State { LOW, NORMAL, SURPLUS }

    private static final class Resource {
        /**
         * Invariant: exactly one of family and equipKey is non-null. isFamily() and equals() rely
         * on this.
         */
        final ResourceFamily family;      // exactly one of these
        final String equipKey;             // exactly one of these
        private Resource(ResourceFamily f, String k) { family = f; equipKey = k; }
        static Resource of(ResourceFamily f) { return new Resource(f, null); }
        static Resource of(String k) { return new Resource(null, k); }
        boolean isFamily() { return family != null; }
        @Override public String toString() {
            return isFamily() ? family.name() : equipKey;
        }
        @Override public boolean equals(Object o) {
            if (!(o instanceof Resource r)) return false;
            return family == r.family && Objects.equals(equipKey, r.equipKey);
        }
        @Override public int hashCode() { return Objects.hash(family, equipKey); }
    }

    private static List<Resource> tradeableResources(boolean familiesOn, boolean equipmentOn) {
        List<Resource> out = new ArrayList<>();
        if (familiesOn) for (ResourceFamily f : ResourceFamily.values()) out.add(Resource.of(f));
        if (equipmentOn) for (String k : TRADEABLE_EQUIPMENT_KEYS) out.add(Resource.of(k));
        return out;
    }

    private static State stateOf(ServerLevel level, VillageFaction f, Resource r) {
        if (r.isFamily()) {
            int stock = VillageMaterialStock.get(f, r.family);
            int cap = VillageMaterialStock.capFor(level, f);
            // Worked example: cap 200, low fraction 0.25 and surplus fraction 0.75 give LOW below
            // 50 and SURPLUS above 150. Both comparisons are strict, so exactly 50 or 150 is
            // NORMAL.
            double low = cap * VRConfig.COMMON.TRADE_LOW_FRACTION.get();
            double surplus = cap * VRConfig.COMMON.TRADE_SURPLUS_FRACTION.get();
            if (stock < low) return State.LOW;
            if (stock > surplus) return State.SURPLUS;
            return State.NORMAL;
        } else {
            int stock = VillageEquipmentStock.get(f, r.equipKey);
            int low = VRConfig.COMMON.TRADE_EQUIPMENT_LOW_THRESHOLD.get();
            int surplus = VRConfig.COMMON.TRADE_EQUIPMENT_SURPLUS_THRESHOLD.get();
            if (stock < low) return State.LOW;
            if (stock > surplus) return State.SURPLUS;
            return State.NORMAL;
        }
    }

    /** How much can be safely exported from a surplus resource: stock above the
     *  surplus threshold (or families above their cap*surplus_fraction), capped
     *  per-trade. */
    private static int exportable(ServerLevel level, VillageFaction f, Resource r) {
        if (r.isFamily()) {
            int stock = VillageMaterialStock.get(f, r.family);
            int cap = VillageMaterialStock.capFor(level, f);
            // Rounding up keeps exports from cutting into the surplus threshold. Cap 200 and
            // fraction 0.75 give a floor of 150, so stock 170 exports 20, limited to the per-trade
            // maximum. Stock below the floor yields 0, not a negative.
            int floor = (int) Math.ceil(cap * VRConfig.COMMON.TRADE_SURPLUS_FRACTION.get());
            return Math.max(0, Math.min(stock - floor, VRConfig.COMMON.TRADE_MAX_UNITS_PER_TRADE.get()));
        } else {
            int stock = VillageEquipmentStock.get(f, r.equipKey);
            int floor = VRConfig.COMMON.TRADE_EQUIPMENT_SURPLUS_THRESHOLD.get();
            return Math.max(0, Math.min(stock - floor, VRConfig.COMMON.TRADE_EQUIPMENT_MAX_UNITS_PER_TRADE.get()));
        }
    }

    /** How much the partner can absorb: room below its cap for families,
     *  capped per-trade; for equipment, which has no cap, just the per-trade
     *  limit. */
    private static int importable(ServerLevel level, VillageFaction f, Resource r) {
        if (r.isFamily()) {
            int stock = VillageMaterialStock.get(f, r.family);
            int cap = VillageMaterialStock.capFor(level, f);
            // This is the room left below the partner's cap. A partner already at or over its cap
            // absorbs 0.
            return Math.max(0, Math.min(cap - stock, VRConfig.COMMON.TRADE_MAX_UNITS_PER_TRADE.get()));
        } else {
            // The partner's current equipment stock is not considered here. Its SURPLUS state has
            // already been excluded by the caller.
            return VRConfig.COMMON.TRADE_EQUIPMENT_MAX_UNITS_PER_TRADE.get();
        }
    }

    /** Find the best (X_resource_A_surplus, Y_resource_B_surplus) pair where
     *  X is not in surplus at B and Y is not in surplus at A. Exchange as much
     *  of each side as both demand and supply allow. Return true on any trade. */
    private static boolean tryTrade(ServerLevel level, VillageFaction a, VillageFaction b,
                                    List<Resource> resources) {
        Resource bestX = null, bestY = null;
        int bestAmountX = 0, bestAmountY = 0;
        // Score = number of LOW stocks the pair relieves; we want the pair that
        // best clears shortages, not the biggest swap.
        int bestScore = -1;

        for (Resource x : resources) {
            if (stateOf(level, a, x) != State.SURPLUS) continue;
            State bStateX = stateOf(level, b, x);
            if (bStateX == State.SURPLUS) continue; // B doesn't need X
            int amountX = Math.min(exportable(level, a, x), importable(level, b, x));
            // A zero amount means B has no room or A has nothing above its floor. The resource is
            // then unusable for this pair.
            if (amountX <= 0) continue;

            for (Resource y : resources) {
                if (y.equals(x)) continue;
                if (stateOf(level, b, y) != State.SURPLUS) continue;
                State aStateY = stateOf(level, a, y);
                if (aStateY == State.SURPLUS) continue; // A doesn't need Y
                int amountY = Math.min(exportable(level, b, y), importable(level, a, y));
                if (amountY <= 0) continue;

                // One point for each resource that is in LOW state on its recipient.
                int score = (bStateX == State.LOW ? 1 : 0) + (aStateY == State.LOW ? 1 : 0);
                // Strict > keeps the earliest pair in resource order on ties: families first, then
                // equipment in array order. Starting bestScore at -1 lets a score-0 pair win when
                // nothing better exists.
                if (score > bestScore) {
                    bestScore = score;
                    bestX = x; bestAmountX = amountX;
                    bestY = y; bestAmountY = amountY;
                }
            }
        }

        // Both directions must exist. One-sided gifts never happen.
        if (bestX == null || bestY == null) return false;

        // Apply the exchange through the stock ledgers.
        transfer(level, a, b, bestX, bestAmountX);
        transfer(level, b, a, bestY, bestAmountY);

        VillageAnnouncer.announceTrade(level, a.id, b.id, bestX.toString(), bestAmountX, bestY.toString(), bestAmountY);
        return true;
    }

    /** Subtract from `from`, add to `to` -- uses the real ledger methods. */
    private static void transfer(ServerLevel level, VillageFaction from, VillageFaction to,
                                 Resource r, int amount) {
        // A zero or negative amount is a no-op.
        if (amount <= 0) return;
        if (r.isFamily()) {
            // Build a one-line FamilyBill for spend().
            FamilyBill bill = new FamilyBill();
            bill.add(r.family, amount);
            if (!VillageMaterialStock.spend(level, from, bill)) return; // nothing moves if the spend fails
            VillageMaterialStock.add(level, to, r.family, amount);
        } else {
            // As with families, nothing is added if the spend fails.
            if (!VillageEquipmentStock.spend(level, from, r.equipKey, amount)) return;
            VillageEquipmentStock.add(level, to, r.equipKey, amount);
        }
    }

    public static void reset() {
        // Clearing the ledger makes every pair eligible for trade at once.
        PAIR_COOLDOWNS.clear();
    }
}
