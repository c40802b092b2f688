package com.example.villagerecruits.economy.merchant;

import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.economy.materials.VillageEquipmentStock;
import com.example.villagerecruits.economy.materials.VillageMaterialStock;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.structures.workers.PlayerBuildConsent;

import net.minecraft.server.level.ServerLevel;

/**
 * Pricing math for the village merchant.
 * <ul>
 *   <li><b>AI factions</b>: {@link #unitsPerEmerald} derives a dynamic emerald price from how far the
 *       village is stocked below its need. Each emerald buys more units as need rises. At/over need the
 *       merchant is {@link #CLOSED}.</li>
 *   <li><b>Player factions</b>: {@link #unitsPerEmerald} returns the leader-set fixed units-per-emerald
 *       for the item; build resources close once the stock cap is reached.</li>
 * </ul>
 */
public final class MerchantPricing {
    private MerchantPricing() {}

    /** Sentinel "this resource is closed right now". */
    public static final int CLOSED = -1;

    /** True for a faction owned by a player. */
    public static boolean isPlayerFaction(VillageFaction faction) {
        return faction != null && PlayerBuildConsent.isPlayerFaction(faction.id);
    }

    /**
     * AI-faction need factor: the stock deficit below the need target as a fraction of that target,
     * clamped to [MIN_NEED_FACTOR, 1]; 0 when at or over the target. {@code simulatedStock} lets the
     * caller price as stock changes.
     */
    public static double needFactor(ServerLevel level, VillageFaction faction, MerchantResources.Res res, int simulatedStock) {
        double min = VRConfig.COMMON.MERCHANT_MIN_NEED_FACTOR.get();
        int target = needTarget(level, faction, res);
        if (target <= 0) return 0.0;
        int deficit = target - Math.max(0, simulatedStock);
        if (deficit <= 0) return 0.0;
        double f = (double) deficit / (double) target;
        return Math.max(min, Math.min(1.0, f));
    }

    /** The need target: BUILD → stock cap scaled by demand; WEAPON → per-village target × village count. */
    public static int needTarget(ServerLevel level, VillageFaction faction, MerchantResources.Res res) {
        if (res.isBuild()) {
            int cap = VillageMaterialStock.capFor(level, faction);
            double scale = faction.center != null ? MerchantResources.demandScale(level, faction.center, res) : 1.0;
            return Math.max(1, (int) Math.round(cap * scale));
        }
        int perVillage = VRConfig.COMMON.MERCHANT_EQUIP_NEED_TARGET.get();
        int villages = Math.max(1, VillageMaterialStock.capFor(level, faction)
                / Math.max(1, VRConfig.COMMON.MAX_MATERIAL_STOCK.get()));
        return perVillage * villages;
    }

    /** Current stock (sums the equipment key group for WEAPON). */
    public static int currentStock(VillageFaction faction, MerchantResources.Res res) {
        if (res.isBuild()) return VillageMaterialStock.get(faction, res.family);
        int total = 0;
        for (String k : MerchantResources.stockKeys(res)) {
            total += VillageEquipmentStock.get(faction, k);
        }
        return total;
    }

    /**
     * Units per 1 emerald, or {@link #CLOSED}:
     * <ul>
     *   <li>player faction → the leader-set rate, closed for BUILD at cap or when the rate is not positive;</li>
     *   <li>AI + f==0 (at/over need) → closed;</li>
     *   <li>AI otherwise → base × value weight / need factor.</li>
     * </ul>
     * {@code simulatedStock} = current stock plus the caller's in-batch units already sold.
     */
    public static int unitsPerEmerald(ServerLevel level, VillageFaction faction, MerchantResources.Res res, int simulatedStock) {
        if (isPlayerFaction(faction)) {
            // Player faction: fixed leader rate; build resources close at the stock cap.
            if (res.isBuild() && simulatedStock >= VillageMaterialStock.capFor(level, faction)) return CLOSED;
            int price = MerchantData.priceFor(level, faction.id, res.key);
            return price > 0 ? price : CLOSED;
        }
        // AI-faction path.
        double f = needFactor(level, faction, res, simulatedStock);
        if (f <= 0.0) return CLOSED;
        int base = res.isBuild()
                ? VRConfig.COMMON.MERCHANT_BUILD_BASE_UNITS_PER_EMERALD.get()
                : VRConfig.COMMON.MERCHANT_EQUIP_BASE_UNITS_PER_EMERALD.get();
        return Math.max(1, (int) Math.round(base * res.valueWeight / f));
    }
}
