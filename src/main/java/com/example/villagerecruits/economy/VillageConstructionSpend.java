package com.example.villagerecruits.economy;

import com.example.villagerecruits.data.VillageFactionSaveData;
import com.example.villagerecruits.faction.VillageFaction;

import net.minecraft.server.level.ServerLevel;

/** Build points for construction, drawn from the faction's economy points (villager income). */
public final class VillageConstructionSpend {

    private VillageConstructionSpend() {
    }

    public static boolean canAfford(VillageFaction faction, int cost) {
        return cost <= 0 || (faction != null && faction.economyPoints >= cost);
    }

    /** Debits the cost; false (nothing debited) when the faction cannot pay. */
    public static boolean spend(ServerLevel level, VillageFaction faction, int cost) {
        if (cost <= 0) return true;
        if (!canAfford(faction, cost)) return false;
        faction.economyPoints -= cost;
        markDirty(level);
        return true;
    }

    public static void refund(ServerLevel level, VillageFaction faction, int cost) {
        if (faction == null || cost <= 0) return;
        faction.economyPoints += cost;
        markDirty(level);
    }

    static void markDirty(ServerLevel level) {
        if (level != null) VillageFactionSaveData.get(level).m_77762_();
    }
}
