/*
 * Plays one fight between the player and an AI village's shieldman recruit. It then checks that a
 * worn shield is replaced only once the fight is over and the village's equipment stock has the
 * iron to pay. The player joins a faction at war with the village and strikes from outside the
 * shieldman's attack reach, where each hit should wear the raised shield by 5 and leave its health
 * full. restore resets the resupply threshold that the test raises.
 */
package com.example.villagerecruits.events;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.example.villagerecruits.TestServer;
import com.example.villagerecruits.Villages;
import com.example.villagerecruits.config.VRConfig;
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

    @AfterEach
    void restore() {
        VRConfig.COMMON.SHIELD_RESUPPLY_THRESHOLD.set(VRConfig.COMMON.SHIELD_RESUPPLY_THRESHOLD.getDefault());
    }

    @Test
    void shieldRaisedWhileClosingInWearsAndIsReplacedForTheVillagesIronOnceTheFightIsOver(@TempDir Path dir) {
        try (TestServer s = new TestServer(dir.resolve("w"))) {
            VRConfig.COMMON.SHIELD_RESUPPLY_THRESHOLD.set(0.95);
            // The name of the first recruit's team is the village faction's id, used both for the
            // war relation and for getFaction.
            String b = Villages.aiVillage(s, new BlockPos(0, 64, 12), 1).get(0).m_5647_().m_5758_();
            s.run("move 0 64 12", "/summon recruits:recruit_shieldman 3 64 16");
            RecruitShieldmanEntity sh = s.level().m_6443_(RecruitShieldmanEntity.class, new AABB(new BlockPos(3, 64, 16)).m_82400_(1), e -> true).get(0);
            VillageFaction f = VillageFactionManager.getFaction(b);
            ItemStack first = sh.m_21206_();
            s.player.m_8061_(EquipmentSlot.OFFHAND, new ItemStack(Items.f_42740_));
            s.run("/recruits faction Red", "/recruits relation " + b + " enemy", "move 3.5 64 34", "tick 10");
            int hits = 0;
            // Each round attacks once and ticks 10, up to 40 rounds, while the shieldman is still
            // farther than its attack reach; hits ends as the number of rounds.
            for (; hits < 40 && sh.m_20280_(s.player) > sh.getAttackReachSqr(); hits++) s.run("attack " + sh.m_19879_(), "tick 10");
            assertTrue(hits > 5 && first.m_41773_() == 5 * hits && sh.m_21223_() == sh.getMaxHealth(),
                    "every hit from beyond its reach wore the raised shield: " + hits + " hits, damage " + first.m_41773_());
            s.run("attack " + sh.m_19879_());
            assertTrue(sh.m_21223_() < sh.getMaxHealth(), "within its reach the shield is down to strike");

            s.run("move 3.5 64 100", "tick 80"); // the fight is over once the player has gone
            assertSame(first, sh.m_21206_(), "worn, but no iron: keeps it");
            // With 3 iron in stock the replacement leaves 1, so a new shield costs 2 ingots here.
            VillageEquipmentStock.add(s.level(), f, "iron_ingot", 3);
            s.run("tick 80");
            assertTrue(sh.m_21206_().m_150930_(Items.f_42740_) && sh.m_21206_() != first, "a new shield");
            assertEquals(0, sh.m_21206_().m_41773_());
            assertEquals(1, VillageEquipmentStock.get(f, "iron_ingot"), "paid with the village's iron");
        }
    }
}
