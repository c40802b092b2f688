package com.example.villagerecruits.economy.materials;

import com.example.villagerecruits.structures.production.VillageProductionManager;
import com.example.villagerecruits.structures.production.VillageProductionManager.Site;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;

/**
 * Abandoned worksites: while a production site has no live worker, the loot lying in its footprint (the
 * dead worker's drops, spilled output) is gathered into the site's chest, whose conversion books it.
 */
public final class WorkerLootSalvage {

    private WorkerLootSalvage() {
    }

    /** Reach of the item search around a site's anchor. */
    private static final int REACH = 12;

    public static void tick(ServerLevel level) {
        for (Site s : VillageProductionManager.SITES.values()) {
            if (s.center == null || !VillageProductionManager.isSiteLoaded(level, s)) continue;
            Entity worker = s.workerId != null ? level.m_8791_(s.workerId) : null;
            if (worker != null && worker.m_6084_()) continue; // still worked
            Container chest = chestOf(level, s);
            if (chest == null) continue;
            for (ItemEntity item : level.m_6443_(ItemEntity.class, new AABB(s.anchor).m_82400_(REACH),
                    i -> i.m_6084_() && VillageProductionManager.isInsideProductionFootprint(i.m_20183_()))) {
                ItemStack stack = item.m_32055_();
                stack.m_41774_(VillagePhysicalStock.put(chest, stack.m_41720_(), stack.m_41613_()));
                if (stack.m_41619_()) item.m_146870_();
            }
        }
    }

    /** The site's own deposit chest: the one of its village nearest to its anchor. */
    private static Container chestOf(ServerLevel level, Site s) {
        BlockPos best = null;
        for (BlockPos p : VillageProductionManager.depositChestsOf(s.center)) {
            if (best == null || p.m_123331_(s.anchor) < best.m_123331_(s.anchor)) best = p;
        }
        return best != null && level.m_46749_(best) && level.m_7702_(best) instanceof Container c ? c : null;
    }
}
