/*
 * Checks that a village's material and equipment stock stays in step with real chests. The
 * starting stock is placed into a chest, items added to or taken from a chest reach the ledger
 * after a sync, and spending removes items from the chest. aiVillageWithChest shortens the sync
 * interval and places a chest at CHEST inside the claim. The tests then edit that chest through
 * the Container interface and tick so a sync runs before they read the stock.
 */
package com.example.villagerecruits.economy;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.example.villagerecruits.TestServer;
import com.example.villagerecruits.Villages;
import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.economy.materials.*;
import com.example.villagerecruits.economy.merchant.MerchantData;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.example.villagerecruits.structures.workers.BuildMaterials;

import net.minecraft.core.BlockPos;
import net.minecraft.world.Container;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/** Village stock: the ledger kept with the village chests, registered storage chests, bills paid by family. */
class VillageStockTest {

    /**
     * CHEST lies within the claim around BLOCK, at x 44 and z 36.
     */
    static final BlockPos BLOCK = new BlockPos(40, 64, 40), CHEST = new BlockPos(44, 64, 36);

    @AfterEach
    void restore() {
        // Puts back the sync interval that aiVillageWithChest shortens.
        VRConfig.COMMON.PHYSICAL_SYNC_INTERVAL_TICKS.set(VRConfig.COMMON.PHYSICAL_SYNC_INTERVAL_TICKS.getDefault());
    }

    /** An AI village with a chest on its claim, past its first merchant pass (which loads the merchant data);
     *  the chests are synced every tick. */
    static VillageFaction aiVillageWithChest(TestServer s) {
        VRConfig.COMMON.PHYSICAL_SYNC_INTERVAL_TICKS.set(4);
        VillageFaction f = VillageFactionManager.getFaction(
                VillageFactionManager.getFactionOfRecruit(s.level(), Villages.aiVillage(s, BLOCK, 1).get(0)));
        s.run("/setblock 44 64 36 chest", "tick 20");
        return f;
    }

    /**
     * Casts the block entity at p, so p must hold a container such as a chest.
     */
    static Container chest(TestServer s, BlockPos p) {
        return (Container) s.level().m_7702_(p);
    }

    static int count(Container c, Item item) {
        int n = 0;
        // Sums stack sizes over every slot that holds the item, however the stock is split between
        // stacks.
        for (int i = 0; i < c.m_6643_(); i++) if (c.m_8020_(i).m_150930_(item)) n += c.m_8020_(i).m_41613_();
        return n;
    }

    static FamilyBill bill(ResourceFamily fam, int units) {
        FamilyBill b = new FamilyBill();
        b.add(fam, units);
        return b;
    }

    @Test
    void villageChestsHoldTheStockAndARegisteredChestCounts(@TempDir Path dir) {
        try (TestServer s = new TestServer(dir.resolve("w"))) {
            VillageFaction f = aiVillageWithChest(s);
            Container c = chest(s, CHEST);
            int wood = VRConfig.COMMON.STARTER_WOOD.get(), stone = VRConfig.COMMON.STARTER_STONE.get();
            assertEquals(wood, count(c, Items.f_42647_), "the starting stock is delivered into the chest");
            assertEquals(stone, count(c, Items.f_42594_));
            assertEquals(wood, VillageMaterialStock.get(f, ResourceFamily.WOOD), "which leaves the ledger as it was");

            // These edits go straight into the chest, out of the ledger's sight. The two ticks
            // below let a sync pick them up, so wood rises by 10 and stone falls by 20.
            c.m_6836_(20, new ItemStack(Items.f_42647_, 10));
            c.m_6836_(21, new ItemStack(Items.f_42416_, 5));
            c.m_8020_(1).m_41774_(20); // cobblestone taken
            String out = s.run("tick 2", "/vrstock");
            assertTrue(out.contains("WOOD " + (wood + 10) + " STONE " + (stone - 20)), out);
            assertTrue(out.contains("Equipment: iron_ingot 5"), out);

            // A player village far to the west: its unregistered chest holding 20 wood leaves its
            // stock at 0 until /vrsetstorage registers it.
            s.run("move -100 65 36");
            VillageFaction own = Villages.playerVillage(s, "Kingdom", new BlockPos(-100, 64, 40), 1);
            s.run("/setblock -101 64 36 chest");
            chest(s, new BlockPos(-101, 64, 36)).m_6836_(0, new ItemStack(Items.f_42647_, 20));
            s.run("tick 2");
            assertEquals(0, VillageMaterialStock.get(own, ResourceFamily.WOOD), "a player village counts only its storage");
            assertTrue(s.run("/vrsetstorage").contains("is now a storage chest of Kingdom"));
            out = s.run("tick 2", "/village_economy");
            assertTrue(out.contains("Materials: WOOD 20 "), out);
            // Breaking the chest removes it from storage, and its 20 units with it.
            out = s.run("break -101 64 36", "tick 2", "/village_economy");
            assertTrue(out.contains("Materials: WOOD 0 "), "a broken storage chest takes its stock along: " + out);
        }
    }

    @Test
    void billsArePaidFromTheirFamiliesOutOfTheChests(@TempDir Path dir) {
        try (TestServer s = new TestServer(dir.resolve("w"))) {
            VillageFaction f = aiVillageWithChest(s);
            Container c = chest(s, CHEST);
            int wood = VillageMaterialStock.get(f, ResourceFamily.WOOD), stone = VillageMaterialStock.get(f, ResourceFamily.STONE);
            // A mixed list is split by family. The 3 items of no family go to freeMoneyCost, while
            // the wood and stone are charged to the ledger and taken from the chest.
            FamilyBill b = BuildMaterials.splitBill(List.of(new ItemStack(Items.f_42647_, 10),
                    new ItemStack(Items.f_42594_, 5), new ItemStack(Items.f_41963_, 3)));
            assertEquals(3, b.freeMoneyCost(), "items of no family are priced in build points");
            assertTrue(VillageMaterialStock.spend(s.level(), f, b));
            assertEquals(wood - 10, VillageMaterialStock.get(f, ResourceFamily.WOOD));
            assertEquals(stone - 5, VillageMaterialStock.get(f, ResourceFamily.STONE));
            assertEquals(wood - 10, count(c, Items.f_42647_), "the items leave the chest");
            assertEquals(stone - 5, count(c, Items.f_42594_));

            FamilyBill big = bill(ResourceFamily.WOOD, 10);
            // One unit more sand than the village holds makes the whole bill fail, so the 10 wood
            // in the same bill is not taken either.
            big.add(ResourceFamily.SAND, VillageMaterialStock.get(f, ResourceFamily.SAND) + 1);
            assertFalse(VillageMaterialStock.spend(s.level(), f, big), "a bill short in one family");
            assertEquals(wood - 10, VillageMaterialStock.get(f, ResourceFamily.WOOD), "is not paid at all");
            // Wood now stands at wood - 10, so a reserve of wood - 15 leaves 5 spendable, fewer
            // than the 10 asked.
            MerchantData.setReserve(s.level(), f.id, "WOOD", wood - 15);
            assertFalse(VillageMaterialStock.canAfford(f, bill(ResourceFamily.WOOD, 10)), "reserved units are not spent");

            // These 8 units are credited to the ledger only. The chest's sand is counted first to
            // show that spending 8 leaves it unchanged.
            VillageMaterialStock.add(s.level(), f, ResourceFamily.SAND, 8);
            int sand = count(c, Items.f_41830_);
            assertTrue(VillageMaterialStock.spend(s.level(), f, bill(ResourceFamily.SAND, 8)));
            assertEquals(sand, count(c, Items.f_41830_), "an undelivered credit pays first");

            // Five iron ingots put in the chest reach the equipment stock after a sync. Spending 3
            // leaves 2, so a second request for 3 fails.
            c.m_6836_(22, new ItemStack(Items.f_42416_, 5));
            s.run("tick 2");
            assertTrue(VillageEquipmentStock.spend(s.level(), f, "iron_ingot", 3));
            assertEquals(2, count(c, Items.f_42416_));
            assertFalse(VillageEquipmentStock.spend(s.level(), f, "iron_ingot", 3));
        }
    }
}
