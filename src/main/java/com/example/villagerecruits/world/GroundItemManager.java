package com.example.villagerecruits.world;

import com.example.villagerecruits.config.VRConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;

/**
 * Merges stacks of identical loose dropped items that lie near each other into fewer,
 * fuller stacks, cutting down the item-entity count.
 * <p>
 * Periodic and bounded: items are gathered into spatial buckets and only merged within
 * a bucket, so the pass is roughly linear in the number of dropped items, and a cap on
 * merges-per-pass keeps even a very large drop from stalling a tick.
 */
public final class GroundItemManager {

    private GroundItemManager() {
    }

    public static void tick(ServerLevel level) {
        if (!VRConfig.COMMON.GROUND_ITEM_MERGE.get()) {
            return;
        }
        long now = level.m_46467_();
        int interval = VRConfig.COMMON.GROUND_ITEM_INTERVAL_TICKS.get();
        if (now % interval != 0L) {
            return;
        }
        int cell = Math.max(1, VRConfig.COMMON.GROUND_ITEM_MERGE_RADIUS.get());
        int budget = Math.max(1, VRConfig.COMMON.GROUND_ITEM_MERGE_PER_PASS.get());

        // Bucket live, mergeable item entities by coarse grid cell.
        Map<Long, List<ItemEntity>> grid = new HashMap<>();
        for (Entity e : level.m_142646_().m_142273_()) {
            if (!(e instanceof ItemEntity it) || !it.m_6084_() || it.m_213877_() || it.m_32063_()) {
                continue;
            }
            ItemStack st = it.m_32055_();
            if (st.m_41619_() || !st.m_41753_() || st.m_41613_() >= st.m_41741_()) {
                continue;
            }
            grid.computeIfAbsent(cellKey(it.m_146903_(), it.m_146907_(), cell),
                    k -> new ArrayList<>()).add(it);
        }

        int merged = 0;
        for (List<ItemEntity> bucket : grid.values()) {
            if (bucket.size() < 2) {
                continue;
            }
            for (int i = 0; i < bucket.size(); i++) {
                ItemEntity acc = bucket.get(i);
                if (acc.m_213877_()) {
                    continue;
                }
                ItemStack accStack = acc.m_32055_();
                for (int j = i + 1; j < bucket.size(); j++) {
                    ItemEntity src = bucket.get(j);
                    if (src.m_213877_()) {
                        continue;
                    }
                    ItemStack srcStack = src.m_32055_();
                    if (!ItemStack.m_150942_(accStack, srcStack)) {
                        continue;
                    }
                    int room = accStack.m_41741_() - accStack.m_41613_();
                    if (room <= 0) {
                        break; // accumulator full; move to next accumulator
                    }
                    int moved = Math.min(room, srcStack.m_41613_());
                    if (moved <= 0) {
                        continue;
                    }
                    accStack.m_41769_(moved);
                    srcStack.m_41774_(moved);
                    acc.m_32045_(accStack);
                    if (srcStack.m_41619_()) {
                        src.m_146870_();
                        merged++;
                        if (merged >= budget) {
                            return;
                        }
                    } else {
                        src.m_32045_(srcStack);
                    }
                }
            }
        }
    }

    private static long cellKey(int x, int z, int cell) {
        int cx = Math.floorDiv(x, cell);
        int cz = Math.floorDiv(z, cell);
        return (((long) cx) << 32) ^ (cz & 0xffffffffL);
    }
}
