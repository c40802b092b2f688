package com.example.villagerecruits.events;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.example.villagerecruits.TestServer;
import com.example.villagerecruits.Villages;
import com.example.villagerecruits.economy.materials.VillageEquipmentStock;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.talhanation.recruits.entities.RecruitShieldmanEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;

class ShieldResupplyTest {

    @Test
    void shieldmanGetsANewShieldForTheVillagesIronOrKeepsTheWornOne(@TempDir Path dir) {
        try (TestServer s = new TestServer(dir.resolve("w"))) {
            Villages.aiVillage(s, new BlockPos(0, 64, 12), 1);
            s.run("move 0 64 12", "/summon recruits:recruit_shieldman 3 64 16");
            RecruitShieldmanEntity sh = s.level().m_6443_(RecruitShieldmanEntity.class, new AABB(new BlockPos(3, 64, 16)).m_82400_(1), e -> true).get(0);
            VillageFaction f = VillageFactionManager.getFaction(VillageFactionManager.getFactionOfRecruit(s.level(), sh));
            VillageEquipmentStock.add(s.level(), f, "iron_ingot", 3);

            sh.m_8061_(EquipmentSlot.OFFHAND, ItemStack.f_41583_); // the shield broke
            s.tick(40);
            assertTrue(sh.m_21206_().m_150930_(Items.f_42740_), "a new shield");
            assertEquals(0, sh.m_21206_().m_41773_());
            assertEquals(1, VillageEquipmentStock.get(f, "iron_ingot"), "paid with the village's iron");

            ItemStack worn = new ItemStack(Items.f_42740_);
            worn.m_41721_(worn.m_41776_() - 10);
            sh.m_8061_(EquipmentSlot.OFFHAND, worn);
            s.tick(40);
            assertTrue(sh.m_21206_() == worn && VillageEquipmentStock.get(f, "iron_ingot") == 1, "no iron: keeps the worn one");
        }
    }
}
