package com.example.villagerecruits.economy.materials;

import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.data.VillageFactionSaveData;
import com.example.villagerecruits.economy.merchant.MerchantData;
import com.example.villagerecruits.faction.VillageFaction;

import net.minecraft.server.level.ServerLevel;

/**
 * Per-faction equipment stock counted in ore units per key. Mirrors {@link VillageMaterialStock}'s
 * shape.
 *
 * <p>When physical stock and equipment materials are both enabled, credits are booked as pending
 * through {@link VillagePhysicalStock}, and debits settle against pending first, then against
 * stored items; whatever cannot be covered is booked as debt.
 */
public final class VillageEquipmentStock {

    private VillageEquipmentStock() {
    }

    public static int get(VillageFaction faction, String oreName) {
        if (faction == null || oreName == null) return 0;
        return Math.max(0, faction.oreCounts.getOrDefault(oreName, 0));
    }

    /** Units held back by merchant reservations for this key. */
    public static int reserve(VillageFaction faction, String oreName) {
        if (faction == null || oreName == null) return 0;
        return MerchantData.reserveFor(faction.id, oreName);
    }

    public static int spendable(VillageFaction faction, String oreName) {
        return Math.max(0, get(faction, oreName) - reserve(faction, oreName));
    }

    public static boolean canAfford(VillageFaction faction, String oreName, int amount) {
        if (amount <= 0) return true;
        return spendable(faction, oreName) >= amount;
    }

    public static boolean spend(ServerLevel level, VillageFaction faction, String oreName, int amount) {
        if (amount <= 0) return true;
        if (faction == null || !canAfford(faction, oreName, amount)) return false;
        faction.oreCounts.merge(oreName, -amount, Integer::sum);
        if (equipmentPhysicalEnabled()) settlePhysical(level, faction, oreName, amount);
        markDirty(level);
        return true;
    }

    /**
     * Debits up to {@code amount} units, clamped to the current stock (reservations are ignored).
     *
     * @return the units actually taken (0..amount)
     */
    public static int take(ServerLevel level, VillageFaction faction, String oreName, int amount) {
        if (faction == null || oreName == null || amount <= 0) return 0;
        int have = get(faction, oreName);
        int take = Math.min(amount, have);
        if (take <= 0) return 0;
        faction.oreCounts.merge(oreName, -take, Integer::sum);
        if (equipmentPhysicalEnabled()) settlePhysical(level, faction, oreName, take);
        markDirty(level);
        return take;
    }

    /** Settles a debit physically: pending units first, then stored items; the uncovered
     *  remainder is booked as debt. */
    private static void settlePhysical(ServerLevel level, VillageFaction faction, String oreName, int amount) {
        int fromPending = Math.min(VillagePhysicalStock.pendingOreGet(faction, oreName), amount);
        if (fromPending > 0) VillagePhysicalStock.pendingOreAdd(faction, oreName, -fromPending);
        int left = amount - fromPending;
        if (left <= 0) return;
        int removed = level == null ? 0
                : VillagePhysicalStock.removeOreUnits(level, faction, oreName, left);
        if (removed < left) VillagePhysicalStock.oreDebtAdd(faction, oreName, left - removed);
    }

    public static void add(ServerLevel level, VillageFaction faction, String oreName, int amount) {
        if (faction == null || oreName == null || amount <= 0) return;
        faction.oreCounts.merge(oreName, amount, Integer::sum);
        // Booked as pending until it exists physically
        if (equipmentPhysicalEnabled()) VillagePhysicalStock.pendingOreAdd(faction, oreName, amount);
        markDirty(level);
    }

    private static boolean equipmentPhysicalEnabled() {
        return VillagePhysicalStock.enabled()
                && VRConfig.COMMON.EQUIPMENT_MATERIALS_ENABLED.get();
    }

    private static void markDirty(ServerLevel level) {
        if (level != null) VillageFactionSaveData.get(level).m_77762_();
    }
}
