/*
 * Drives a test server through the village merchant's network messages and checks the results in
 * three places: the player's inventory, the merchant's purse as shown in MerchantClient.view, and
 * the village material stock. openMerchant ticks the world until the merchant exists, finds it
 * near BLOCK and opens it as the player. The tests then send client-to-server messages and assert
 * straight after each one. restore puts back the config value a test changes, because
 * VRConfig.COMMON is a static shared by every test in the JVM.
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
import com.example.villagerecruits.client.merchant.MerchantClient;
import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.economy.materials.ResourceFamily;
import com.example.villagerecruits.economy.materials.VillageMaterialStock;
import com.example.villagerecruits.economy.merchant.MerchantTradeEngine;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.example.villagerecruits.network.*;
import com.example.villagerecruits.npcgroups.VillageNPCGroupManager;
import com.talhanation.recruits.config.RecruitsServerConfig;
import com.talhanation.recruits.entities.RecruitEntity;
import com.talhanation.workers.entities.MerchantEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;

/** Village merchants (server side) and the recruit buy tax: spawn and respawn, trades, the leader's purse and stock. */
class MerchantTest {

    /** Not in chunk 0,0: a centre there has the chunk key 0, which the tax code reads as "no centre". */
    static final BlockPos BLOCK = new BlockPos(40, 64, 40);

    /**
     * The first test shortens BUILDER_RESPAWN_TICKS to 40, and without this reset the shortened
     * respawn would carry into later tests through the static config.
     */
    @AfterEach
    void restore() {
        VRConfig.COMMON.BUILDER_RESPAWN_TICKS.set(VRConfig.COMMON.BUILDER_RESPAWN_TICKS.getDefault());
    }

    /** The village's merchant once its tick has run; the player steps up and right-clicks it (the window opens). */
    static MerchantEntity openMerchant(TestServer s) {
        // The search below finds nothing until these 40 ticks have let the village spawn its
        // merchant.
        s.tick(40);
        // Looks for a living MerchantEntity within 48 blocks of BLOCK on each axis and takes the
        // first one; orElseThrow fails the test when none exists yet.
        MerchantEntity m = s.level().m_6443_(MerchantEntity.class, new AABB(BLOCK).m_82400_(48), MerchantEntity::m_6084_)
                .stream().findFirst().orElseThrow();
        // Stands the player two blocks along z from the merchant, then uses the merchant by its
        // entity id.
        s.run("move " + m.m_20185_() + " " + m.m_20186_() + " " + (m.m_20189_() + 2), "use " + m.m_19879_());
        return m;
    }

    /**
     * Total count of the item across the player's inventory, used to read what each trade took or
     * paid.
     */
    static int held(TestServer s, Item item) {
        return s.player.m_150109_().m_18947_(item);
    }

    /**
     * The tests assert right after each call, so they rely on the message having been handled by
     * then.
     */
    static void send(Object msg) {
        VRNetwork.CHANNEL.sendToServer(msg);
    }

    /**
     * Walks one leader's purse through every step: 20 emeralds are given and 16 deposited, which
     * leaves the player 4. Selling 5 emeralds' worth of planks raises that to 9 and lowers the
     * purse to 11.
     */
    @Test
    void merchantBuysAtTheLeadersPriceAndServesTheLeader(@TempDir Path dir) {
        try (TestServer s = new TestServer(dir.resolve("w"))) {
            VillageFaction f = Villages.playerVillage(s, "Kingdom", BLOCK, 1);
            MerchantEntity m = openMerchant(s);
            int id = m.m_19879_(), per = VRConfig.COMMON.MERCHANT_PLAYER_DEFAULT_UNITS_PER_EMERALD.get();
            assertTrue(MerchantClient.view.leaderView);
            s.run("/give @s emerald 20", "/give @s oak_planks 64");
            send(new C2SMerchantTrade(id, "WOOD", 1));
            assertEquals(64, held(s, Items.f_42647_), "a merchant without emeralds buys nothing");
            send(new C2SMerchantDeposit(id, 16));
            assertEquals(16, MerchantClient.view.merchantEmeralds);

            // The trade amount counts emeralds: 5 emeralds at the default rate take 5 * per planks
            // from the player and add the same units to the WOOD stock.
            send(new C2SMerchantTrade(id, "WOOD", 5));
            assertEquals(64 - 5 * per, held(s, Items.f_42647_));
            assertEquals(9, held(s, Items.f_42616_));
            assertEquals(11, MerchantClient.view.merchantEmeralds);
            assertEquals(5 * per, VillageMaterialStock.get(f, ResourceFamily.WOOD), "the goods join the village stock");
            // A price of 2 units per emerald makes the next 3-emerald trade take 6 planks. The
            // purse moves to 8 and the player's emeralds to 12, which the negative deposit below
            // relies on.
            send(new C2SMerchantSetPrice(id, "WOOD", 2));
            send(new C2SMerchantTrade(id, "WOOD", 3));
            assertEquals(64 - 5 * per - 6, held(s, Items.f_42647_), "at the leader's price");

            // With the stock at 5 * per + 6, a 30-unit reserve leaves 30 fewer spendable units
            // while the stock itself is unchanged.
            send(new C2SMerchantSetReserve(id, "WOOD", 30));
            assertEquals(5 * per + 6 - 30, VillageMaterialStock.spendable(f, ResourceFamily.WOOD), "reserved units are kept");
            // Taking 10 units out returns 10 planks: held goes from 64 - 5 * per - 6 to 64 - 5 *
            // per + 4, and the stock drops by 10 to 5 * per - 4.
            send(new C2SMerchantWithdraw(id, "WOOD", 10));
            assertEquals(64 - 5 * per + 4, held(s, Items.f_42647_));
            assertEquals(5 * per - 4, VillageMaterialStock.get(f, ResourceFamily.WOOD));
            // A negative deposit takes emeralds back: the purse goes from 8 to 5 and the player
            // from 12 to 15.
            send(new C2SMerchantDeposit(id, -3));
            assertEquals(5, MerchantClient.view.merchantEmeralds);
            assertEquals(15, held(s, Items.f_42616_));

            // A short respawn delay, so the replacement appears within the 120 ticks waited below.
            VRConfig.COMMON.BUILDER_RESPAWN_TICKS.set(40);
            // Killing the merchant should drop exactly its 5-emerald purse within 2 blocks of its
            // box.
            m.m_6074_();
            assertEquals(5, s.level().m_45976_(ItemEntity.class, m.m_20191_().m_82400_(2)).stream()
                    .mapToInt(e -> e.m_32055_().m_41613_()).sum(), "the purse drops once");
            // 120 ticks outlast the 40-tick respawn, and openMerchant then ticks 40 more before
            // searching.
            s.tick(120);
            MerchantEntity next = openMerchant(s);
            // Compares UUIDs, so finding the same entity again would fail; the new merchant's team
            // name must still be the faction id.
            assertNotEquals(m.m_20148_(), next.m_20148_(), "a new merchant replaces the dead one");
            assertEquals(f.id, next.m_5647_().m_5758_());
        }
    }

    /**
     * An AI merchant's purse reads -1 and its rate follows the village's need. So the test
     * measures the planks taken by two single-emerald trades instead of computing them.
     */
    @Test
    void aiMerchantPricesByNeedAndRefusesEnemiesAndOutsiders(@TempDir Path dir) {
        try (TestServer s = new TestServer(dir.resolve("w"))) {
            String ai = VillageFactionManager.getFactionOfRecruit(s.level(), Villages.aiVillage(s, BLOCK, 1).get(0));
            VillageFaction f = VillageFactionManager.getFaction(ai);
            int id = openMerchant(s).m_19879_();
            assertEquals(-1, MerchantClient.view.merchantEmeralds, "an AI merchant pays without limit");
            s.run("/give @s emerald 10", "/give @s oak_planks 64");
            send(new C2SMerchantTrade(id, "WOOD", 1));
            int first = 64 - held(s, Items.f_42647_);
            send(new C2SMerchantTrade(id, "WOOD", 1));
            // Subtracts the first trade's planks as well, so second counts only what the second
            // trade took.
            int second = 64 - first - held(s, Items.f_42647_);
            assertTrue(first > 0 && second >= first, "fuller stock, more units per emerald: " + first + ", " + second);
            assertEquals(12, held(s, Items.f_42616_));

            // Filling WOOD to the cap closes the trade. The deposit and withdraw after it are
            // refused as well, so the emeralds stay at 12; a deposit would have left 7.
            f.materials.put(ResourceFamily.WOOD, VillageMaterialStock.capFor(s.level(), f));
            send(new C2SMerchantTrade(id, "WOOD", 1));
            send(new C2SMerchantDeposit(id, 5));
            send(new C2SMerchantWithdraw(id, "WOOD", 10));
            assertEquals(12, held(s, Items.f_42616_), "closed at its need; only a leader fills the purse");
            assertEquals(64 - first - second, held(s, Items.f_42647_), "or takes the stock");

            // Emptying WOOD removes need as a reason to refuse, so the refusal after the player
            // joins Kingdom and declares the AI faction an enemy comes from the war alone.
            f.materials.put(ResourceFamily.WOOD, 0);
            s.run("/recruits faction Kingdom", "/recruits relation " + ai + " enemy");
            send(new C2SMerchantTrade(id, "WOOD", 1));
            assertEquals(12, held(s, Items.f_42616_), "no trade while at war");
        }
    }

    /**
     * get(1) needs a second soldier, so three recruits are made to leave at least two non-leaders
     * for the two purchases. The tax set on the merchant is 10 for the "recruit" type.
     */
    @Test
    void soldierBoughtFromAPlayerFactionPaysItsTaxToTheMerchant(@TempDir Path dir) {
        try (TestServer s = new TestServer(dir.resolve("w"))) {
            Villages.playerVillage(s, "Kingdom", BLOCK, 3);
            MerchantEntity m = openMerchant(s);
            send(new C2SMerchantSetRecruitTax(m.m_19879_(), "recruit", 10));
            List<RecruitEntity> soldiers = s.level().m_6443_(RecruitEntity.class, new AABB(BLOCK).m_82400_(16),
                    r -> !VillageNPCGroupManager.isLeader(s.level(), r));
            String first = "use " + soldiers.get(0).m_19879_(), second = "use " + soldiers.get(1).m_19879_();
            // Half the configured recruit cost, rounded down by integer division, plus the 10 tax;
            // a cost of 9 would give 4 + 10 = 14.
            int price = RecruitsServerConfig.RecruitCost.get() / 2 + 10;

            ServerPlayer buyer = Villages.member(s, "Buyer", "Kingdom");
            // The buyer is first refused for lack of emeralds, and that message shows the taxed
            // price. The buyer is then given exactly that amount and hires the soldier.
            assertTrue(s.runAs(buyer, first).contains("You need " + price + " emeralds"), "the price carries the tax");
            assertTrue(s.run("/give Buyer emerald " + price).contains("Gave " + price + " [Emerald] to Buyer"));
            assertTrue(s.runAs(buyer, first).contains("You hired"));
            s.tick(100); // the sanity pass goes round all recruits within 100 ticks
            assertEquals(10, MerchantTradeEngine.countEmeralds(m), "the tax reaches the faction's merchant");

            // s.run acts as the test's own player, the leader, whose quote leaves out the 10 tax;
            // a player with no faction is refused outright.
            assertTrue(s.run(second).contains("You need " + (price - 10) + " emeralds"), "the leader pays no tax");
            assertTrue(s.runAs(Villages.member(s, "Stranger", null), second).contains("Only this village's own faction"));
        }
    }
}
