package com.example.villagerecruits.economy;

import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.example.villagerecruits.structures.production.ProductionSubtype;
import com.example.villagerecruits.structures.production.VillageProductionManager;

/**
 * The highest equipment tier (0..3) a faction can produce. Non-AI factions get the configured
 * {@code MAX_TIER}; AI villages need a MINE site for tier 1 and additionally a FORGE site for
 * anything above it, always capped by {@code MAX_TIER}.
 */
public final class VillageEquipmentTiers {

    private VillageEquipmentTiers() {
    }

    public static int bestTierFor(VillageFaction faction) {
        if (faction == null) return 0;
        int maxTier = VRConfig.COMMON.MAX_TIER.get();
        // Non-AI factions skip the structure gates entirely.
        if (!VillageFactionManager.isAiVillageFaction(faction.id)) {
            return Math.max(0, Math.min(3, maxTier));
        }
        boolean mines = VillageProductionManager.hasSiteOfSubtype(faction.id, ProductionSubtype.MINE);
        if (!mines) return 0;
        if (maxTier < 1) return 0;
        boolean forges = VillageProductionManager.hasSiteOfSubtype(faction.id, ProductionSubtype.FORGE);
        if (!forges || maxTier < 2) return 1;
        return Math.min(3, maxTier);
    }
}
