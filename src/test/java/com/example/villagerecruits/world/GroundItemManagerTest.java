/*
 * Drops four item entities a few tenths of a block apart, runs the server for one ground-item
 * interval, and checks the result. Equal stacks lying near each other must be merged, capped per
 * stack, while a different item is left alone.
 */
package com.example.villagerecruits.world;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.example.villagerecruits.TestServer;
import com.example.villagerecruits.config.VRConfig;

import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;

class GroundItemManagerTest {

    /**
     * Every drop shares y 64 and z 30.5, so only x differs between calls; the entity is added to
     * the level before the caller ticks.
     */
    private static ItemEntity drop(TestServer s, double x, ItemStack stack) {
        ItemEntity e = new ItemEntity(s.level(), x, 64, 30.5, stack);
        e.m_32060_();
        s.level().m_7967_(e);
        return e;
    }

    @Test
    void nearbyIdenticalStacksMergeOthersDoNot(@TempDir Path dir) {
        try (TestServer s = new TestServer(dir.resolve("w"))) {
            drop(s, 0.2, new ItemStack(Items.f_42406_, 10));
            drop(s, 0.6, new ItemStack(Items.f_42406_, 20));
            drop(s, 1.0, new ItemStack(Items.f_42406_, 50));
            drop(s, 1.2, new ItemStack(Items.f_42619_, 5));
            // Reading the interval from the config keeps the test to exactly one merge pass even
            // if the default changes.
            s.tick(VRConfig.COMMON.GROUND_ITEM_INTERVAL_TICKS.get()); // the world tick merges once per interval
            // The box spans x -5..5, y 60..70 and z 25..35, which holds all four drops at x 0.2 to
            // 1.2.
            List<ItemEntity> left = s.level().m_45976_(ItemEntity.class, new AABB(-5, 60, 25, 5, 70, 35));
            // Worked count: 10 + 20 + 50 = 80 of the first item, split 64 + 16, plus the untouched
            // stack of 5 gives 3 entities.
            assertEquals(3, left.size(), "80 bread in two stacks (64 + 16), carrots untouched");
            assertEquals(80, left.stream().filter(e -> e.m_32055_().m_150930_(Items.f_42406_)).mapToInt(e -> e.m_32055_().m_41613_()).sum());
            assertEquals(5, left.stream().filter(e -> e.m_32055_().m_150930_(Items.f_42619_)).mapToInt(e -> e.m_32055_().m_41613_()).sum());
        }
    }
}
