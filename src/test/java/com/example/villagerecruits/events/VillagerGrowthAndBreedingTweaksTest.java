/*
 * Runs a test server to check two villager tweaks: baby villagers gain extra growth on top of
 * normal ageing, and adults are handed food and have their age counter put back to zero. When the
 * farmer-food setting is on, no food is handed out at all. The farmer-food flag is shared config,
 * so it is put back to its default after each test.
 */
package com.example.villagerecruits.events;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.example.villagerecruits.TestServer;
import com.example.villagerecruits.config.VRConfig;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.item.Items;

class VillagerGrowthAndBreedingTweaksTest {

    @AfterEach
    void restore() {
        VRConfig.COMMON.FARMER_FOOD_ENABLED.set(VRConfig.COMMON.FARMER_FOOD_ENABLED.getDefault());
    }

    @Test
    void babiesGrowFasterAndAdultsGetFoodToBreed(@TempDir Path dir) {
        try (TestServer s = new TestServer(dir.resolve("w"))) {
            // Farmer food is switched off here so that the handout runs; the second test turns it
            // on and expects no food.
            VRConfig.COMMON.FARMER_FOOD_ENABLED.set(false);
            Villager baby = s.spawn(EntityType.VILLAGER, new BlockPos(4, 64, 4));
            baby.m_146762_(-24000);
            Villager adult = s.spawn(EntityType.VILLAGER, new BlockPos(6, 64, 4));
            // The adult starts at 6000 rather than zero, so the zero asserted below shows a reset
            // and not an untouched value.
            adult.m_146762_(6000);
            s.tick(200);
            // 200 ticks of normal growth plus 200 extra every 20 ticks
            assertEquals(-24000 + 200 + 10 * 200, baby.m_146764_());
            assertEquals(12, adult.m_35311_().m_18947_(Items.f_42406_));
            assertEquals(8, adult.m_35311_().m_18947_(Items.f_42619_));
            assertEquals(0, adult.m_146764_(), "breeding cooldown reset");
        }
    }

    @Test
    void farmerFoodLeavesInventoriesAlone(@TempDir Path dir) {
        try (TestServer s = new TestServer(dir.resolve("w"))) {
            VRConfig.COMMON.FARMER_FOOD_ENABLED.set(true);
            Villager adult = s.spawn(EntityType.VILLAGER, new BlockPos(6, 64, 4));
            s.tick(200);
            // The adult is never given a starting age here; with farmer food on, its count of the
            // first food item stays at zero.
            assertEquals(0, adult.m_35311_().m_18947_(Items.f_42406_));
        }
    }
}
