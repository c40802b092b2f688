/*
 * Exercises the merchant screen as a client would use it. Each button press is answered with a
 * fresh view that replaces MerchantClient.view, and the helpers read rows, prices, stock and tax
 * from that view. The first test walks a leader through depositing, pricing, selling, taking
 * faction stock, setting recruit tax and withdrawing. The second shows that distance, a
 * switched-off stock option, lost leadership and war each leave nothing changed. The third shows
 * that a stray merchant put on the faction's team is adopted rather than duplicated. The
 * stock-access setting is reset after each test.
 */
package com.example.villagerecruits.network;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.List;
import java.util.Optional;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.example.villagerecruits.*;
import com.example.villagerecruits.client.merchant.*;
import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.diplomacy.VRDiplomacy;
import com.example.villagerecruits.economy.merchant.MerchantData;
import com.example.villagerecruits.faction.*;
import com.talhanation.recruits.FactionEvents;
import com.talhanation.recruits.world.RecruitsDiplomacyManager.DiplomacyStatus;
import com.talhanation.workers.entities.MerchantEntity;
import com.talhanation.workers.entities.ai.MerchantWorkGoal;
import com.talhanation.workers.init.ModEntityTypes;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.*;
import net.minecraft.world.phys.AABB;

/** The merchant terminal from the client: right-click a village merchant, then press its screen's buttons (packets through the channel). */
class MerchantTerminalTest {

    static final BlockPos BLOCK = new BlockPos(40, 64, 40);

    @AfterEach
    void restore() {
        VRConfig.COMMON.MERCHANT_LEADER_STOCK_ACCESS.set(VRConfig.COMMON.MERCHANT_LEADER_STOCK_ACCESS.getDefault());
    }

    /** Kingdom's village merchants, once their tick has run. */
    static List<MerchantEntity> merchants(TestServer s) {
        // The 40 ticks let the merchant logic run first, and the living-only filter drops any
        // merchant removed during them.
        s.tick(40);
        return s.level().m_45976_(MerchantEntity.class, new AABB(BLOCK).m_82400_(48)).stream().filter(MerchantEntity::m_6084_).toList();
    }

    /** The player steps up to the merchant and right-clicks it. */
    static String use(TestServer s, ServerPlayer p, MerchantEntity m) {
        // Standing two blocks off along z is within reach; the second test moves 20 blocks away to
        // fall out of reach.
        return s.runAs(p, "move " + m.m_20185_() + " 64 " + (m.m_20189_() + 2), "use " + m.m_19879_());
    }

    /** Presses the n-th button with this label from the console (a row's buttons: n = the row's place in the view). */
    static void press(TestServer s, String label, int n) {
        String out = s.run("press " + label + " " + n);
        assertTrue(out.startsWith("Pressed " + label), out);
    }

    /** Whether the open screen shows this text. */
    static boolean shows(TestServer s, String text) {
        return s.run("screen").contains(text);
    }

    static int wood() {
        // Row buttons are numbered by their row's place, so this index is passed as n to press the
        // WOOD row's buttons.
        return MerchantClient.view.rows.indexOf(row());
    }

    static S2CMerchantData.Row row() {
        return MerchantClient.view.rows.stream().filter(r -> r.key().equals("WOOD")).findFirst().orElseThrow();
    }

    static int held(ServerPlayer p, Item item) {
        return p.m_150109_().m_18947_(item);
    }

    @Test
    void leaderTradesPricesStocksAndTaxesFromTheScreen(@TempDir Path dir) {
        try (TestServer s = new TestServer(dir.resolve("w"))) {
            VillageFaction f = Villages.playerVillage(s, "Kingdom", BLOCK, 1);
            use(s, s.player, merchants(s).get(0));
            assertTrue(shows(s, "MerchantScreen: Village Merchant\n"));
            s.run("/give @s emerald 20", "/give @s oak_planks 64");

            press(s, "Manage »", 0);
            assertTrue(shows(s, "[Recruit Tax »] [Stock »]"), "a leader with tax and stock access");
            press(s, "+16", 0);
            assertTrue(shows(s, "\nMerchant emeralds: 16\n"), "deposited; the view refreshes");
            // 20 emeralds given minus the 16 deposited leaves 4.
            assertEquals(4, held(s.player, Items.f_42616_));
            // The leader's price is expected one below the current editable price after ‹ is
            // pressed once.
            int price = row().editablePrice() - 1;
            press(s, "‹", wood());
            assertTrue(shows(s, "\n" + row().display() + "\n" + price + " /em\n"));

            press(s, "« Trade", 0);
            // Two › presses set the sale to 2 emeralds' worth, so 2 × price planks leave the
            // player. The player's emeralds go from 4 to 6 and the merchant's from 16 to 14.
            press(s, "›", wood());
            press(s, "›", wood());
            press(s, "Sell", wood());
            assertEquals(64 - 2 * price, held(s.player, Items.f_42647_), "sold at the leader's price");
            assertEquals(6, held(s.player, Items.f_42616_));
            assertTrue(shows(s, "\nMerchant emeralds: 14\n"));

            press(s, "Manage »", 0);
            press(s, "Stock »", 0);
            // These values are read before the take, so the expected values can be derived from
            // them.
            int reserve = row().reserve(), stock = row().factionStock(), planks = held(s.player, Items.f_42647_);
            press(s, "›", wood());
            press(s, "Take", wood());
            // One › press then Take hands over up to 64 planks. For example, a stock of 100 gives
            // 64 planks, leaves 36 shown, and raises the reserve by 8.
            assertEquals(planks + Math.min(64, stock), held(s.player, Items.f_42647_));
            assertTrue(shows(s, "\n" + row().display() + " (" + Math.max(0, stock - 64) + ")\n" + (reserve + 8) + "\n"), "the new stock and reserve");

            press(s, "« Prices", 0);
            press(s, "Recruit Tax »", 0);
            String type = MerchantClient.view.taxRows.get(0).type();
            // One » press raises the first tax row by 8.
            int tax = MerchantClient.view.taxRows.get(0).tax() + 8;
            press(s, "»", 0);
            assertEquals(tax, MerchantData.recruitTaxFor(f.id, type));
            press(s, "« Prices", 0);
            // -All withdraws the merchant's 14 emeralds, bringing the player from 6 back to 20.
            press(s, "-All", 0);
            assertTrue(shows(s, "\nMerchant emeralds: 0\n"));
            assertEquals(20, held(s.player, Items.f_42616_));
        }
    }

    @Test
    void outOfReachWithoutTheRightOrAtWarNothingChanges(@TempDir Path dir) {
        try (TestServer s = new TestServer(dir.resolve("w"))) {
            VillageFaction f = Villages.playerVillage(s, "Kingdom", BLOCK, 1);
            MerchantEntity m = merchants(s).get(0);
            s.run("/give @s emerald 20", "/give @s oak_planks 64");
            use(s, s.player, m);
            press(s, "Manage »", 0);
            press(s, "+16", 0);
            press(s, "« Trade", 0);
            press(s, "›", wood());
            // The view is kept by reference, so assertSame can prove that no reply came back.
            S2CMerchantData before = MerchantClient.view;
            // 20 blocks away along z is out of reach, although the screen is still open.
            s.run("move " + m.m_20185_() + " 64 " + (m.m_20189_() + 20));
            press(s, "Sell", wood());
            assertEquals(64, held(s.player, Items.f_42647_), "out of reach: no sale");
            assertSame(before, MerchantClient.view, "and no answer");

            use(s, s.player, m);
            press(s, "Manage »", 0);
            press(s, "Stock »", 0);
            int reserve = row().reserve();
            // The option is switched off after the screen opened, so the refusal has to come from
            // the check made at press time.
            VRConfig.COMMON.MERCHANT_LEADER_STOCK_ACCESS.set(false);
            press(s, "›", wood());
            press(s, "Take", wood());
            assertEquals(64, held(s.player, Items.f_42647_), "stock access switched off: no stock taken");
            // restore() is called early to put the option back to its default for the rest of the
            // test.
            restore();
            assertEquals(reserve, MerchantData.reserveFor(f.id, "WOOD"), "and no reserve set");

            press(s, "« Prices", 0);
            assertFalse(shows(s, "[Stock »]"), "the refreshed view drops stock access");
            // Leadership passes to a member while the old leader's window is open.
            ServerPlayer heir = Villages.member(s, "Heir", "Kingdom");
            // Leadership changes while the old leader's window is still open and still shows the
            // leader's buttons.
            FactionEvents.recruitsFactionManager.getFactionByStringID("Kingdom").setTeamLeaderID(heir.m_20148_());
            int price = MerchantData.priceFor(s.level(), f.id, "WOOD");
            press(s, "+16", 0);
            press(s, "›", wood());
            // The deposit was refused, so the emeralds stay at the 4 left after the earlier
            // deposit.
            assertEquals(4, held(s.player, Items.f_42616_), "no deposit");
            assertTrue(s.player.receivedMessages().get(s.player.receivedMessages().size() - 1).getString()
                    .contains("Only the leader"), "the refusal is told");
            assertEquals(price, MerchantData.priceFor(s.level(), f.id, "WOOD"), "no new price");
            press(s, "« Trade", 0);
            assertFalse(shows(s, "[Manage »]"), "the refreshed view drops the leader's rights");

            ServerPlayer enemy = Villages.member(s, "Enemy", null);
            s.runAs(enemy, "/recruits faction Raiders");
            VRDiplomacy.setSymmetric(FactionEvents.recruitsDiplomacyManager, "Raiders", "Kingdom", DiplomacyStatus.ENEMY, s.level());
            // The refusal already comes at the right-click, before any screen is opened.
            assertTrue(use(s, enemy, m).contains("You are at war with this village"), "turned away at the right-click");
            float full = m.m_21223_();
            s.runAs(heir, "attack " + m.m_19879_());
            // A member of the merchant's own faction attacks it and its health does not change.
            assertEquals(full, m.m_21223_(), "its own faction cannot hurt it");
            s.runAs(enemy, "attack " + m.m_19879_());
            assertTrue(m.m_21223_() < full, "an enemy at war can");
        }
    }

    @Test
    void strayMerchantIsAdopted(@TempDir Path dir) {
        try (TestServer s = new TestServer(dir.resolve("w"))) {
            VillageFaction f = Villages.playerVillage(s, "Kingdom", BLOCK, 1);
            MerchantEntity stray = ModEntityTypes.MERCHANT.get().m_20615_(s.level());
            stray.setOwnerUUID(Optional.of(VillageFactionManager.FAKE_OWNER));
            stray.m_7678_(BLOCK.m_123341_() + 3.5, 64, BLOCK.m_123343_() + 3.5, 0, 0);
            // The stray is put on the faction's team by its scoreboard name before it is added to
            // the level.
            s.level().m_6188_().m_6546_(stray.m_6302_(), s.level().m_6188_().m_83489_(f.id));
            s.level().m_7967_(stray);
            // No tick has run yet, so the work goal must be gone as soon as the merchant joins the
            // level.
            assertTrue(stray.f_21345_.m_148105_().stream().noneMatch(w -> w.m_26015_() instanceof MerchantWorkGoal), "work goal stripped on joining");
            // merchants() ticks 40 and must find only the stray, not a second merchant spawned
            // beside it.
            assertEquals(List.of(stray), merchants(s), "adopted, no second merchant");
            assertNotNull(MerchantData.recordByUuid(stray.m_20148_()));
        }
    }
}
