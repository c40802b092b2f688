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

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.*;
import net.minecraft.world.phys.AABB;

/** J3 from the client: right-click a village merchant, then press its screen's buttons (packets through the channel). */
class MerchantTerminalTest {

    static final BlockPos BLOCK = new BlockPos(40, 64, 40);

    @AfterEach
    void restore() {
        VRConfig.COMMON.MERCHANT_LEADER_STOCK_ACCESS.set(VRConfig.COMMON.MERCHANT_LEADER_STOCK_ACCESS.getDefault());
    }

    /** Kingdom's village merchants, once their tick has run. */
    static List<MerchantEntity> merchants(TestServer s) {
        s.tick(40);
        return s.level().m_45976_(MerchantEntity.class, new AABB(BLOCK).m_82400_(48)).stream().filter(MerchantEntity::m_6084_).toList();
    }

    /** The player steps up to the merchant and right-clicks it. */
    static String use(TestServer s, ServerPlayer p, MerchantEntity m) {
        return s.runAs(p, "move " + m.m_20185_() + " 64 " + (m.m_20189_() + 2), "use " + m.m_19879_());
    }

    /** Presses the n-th button with this label (a row's buttons: n = the row's place in the view). */
    static void press(String label, int n) {
        Minecraft.m_91087_().f_91080_.getWidgets().stream().filter(w -> w instanceof Button b && b.getMessage().getString().equals(label))
                .map(w -> (Button) w).skip(n).findFirst().orElseThrow(() -> new AssertionError(label)).onPress();
    }

    static int wood() {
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
            assertInstanceOf(MerchantScreen.class, Minecraft.m_91087_().f_91080_);
            assertTrue(MerchantClient.view.leaderView && MerchantClient.view.stockAccess && MerchantClient.view.taxAccess);
            s.player.m_150109_().m_36054_(new ItemStack(Items.f_42616_, 20));
            s.player.m_150109_().m_36054_(new ItemStack(Items.f_42647_, 64));

            press("Manage »", 0);
            press("+16", 0);
            assertEquals(16, MerchantClient.view.merchantEmeralds, "deposited; the view refreshes");
            assertEquals(4, held(s.player, Items.f_42616_));
            int price = row().editablePrice() - 1;
            press("‹", wood());
            assertEquals(price, row().editablePrice());

            press("« Trade", 0);
            press("›", wood());
            press("›", wood());
            press("Sell", wood());
            assertEquals(64 - 2 * price, held(s.player, Items.f_42647_), "sold at the leader's price");
            assertEquals(6, held(s.player, Items.f_42616_));
            assertEquals(14, MerchantClient.view.merchantEmeralds);

            press("Manage »", 0);
            press("Stock »", 0);
            int reserve = row().reserve(), stock = row().factionStock(), planks = held(s.player, Items.f_42647_);
            press("›", wood());
            assertEquals(reserve + 8, row().reserve());
            press("Take", wood());
            assertEquals(planks + Math.min(64, stock), held(s.player, Items.f_42647_));
            assertEquals(Math.max(0, stock - 64), row().factionStock());

            press("« Prices", 0);
            press("Recruit Tax »", 0);
            String type = MerchantClient.view.taxRows.get(0).type();
            int tax = MerchantClient.view.taxRows.get(0).tax() + 8;
            press("»", 0);
            assertEquals(tax, MerchantData.recruitTaxFor(f.id, type));
            press("« Prices", 0);
            press("-All", 0);
            assertEquals(0, MerchantClient.view.merchantEmeralds);
            assertEquals(20, held(s.player, Items.f_42616_));
        }
    }

    @Test
    void outOfReachWithoutTheRightOrAtWarNothingChanges(@TempDir Path dir) {
        try (TestServer s = new TestServer(dir.resolve("w"))) {
            VillageFaction f = Villages.playerVillage(s, "Kingdom", BLOCK, 1);
            MerchantEntity m = merchants(s).get(0);
            s.player.m_150109_().m_36054_(new ItemStack(Items.f_42616_, 20));
            s.player.m_150109_().m_36054_(new ItemStack(Items.f_42647_, 64));
            use(s, s.player, m);
            press("Manage »", 0);
            press("+16", 0);
            press("« Trade", 0);
            press("›", wood());
            S2CMerchantData before = MerchantClient.view;
            s.run("move " + m.m_20185_() + " 64 " + (m.m_20189_() + 20));
            press("Sell", wood());
            assertEquals(64, held(s.player, Items.f_42647_), "out of reach: no sale");
            assertSame(before, MerchantClient.view, "and no answer");

            use(s, s.player, m);
            press("Manage »", 0);
            press("Stock »", 0);
            int reserve = row().reserve();
            VRConfig.COMMON.MERCHANT_LEADER_STOCK_ACCESS.set(false);
            press("›", wood());
            press("Take", wood());
            assertEquals(64, held(s.player, Items.f_42647_), "stock access switched off: no stock taken");
            assertFalse(MerchantClient.view.stockAccess);
            restore();
            assertEquals(reserve, MerchantData.reserveFor(f.id, "WOOD"), "and no reserve set");

            press("« Prices", 0);
            // Leadership passes to a member while the old leader's window is open.
            ServerPlayer heir = Villages.member(s, "Heir", "Kingdom");
            FactionEvents.recruitsFactionManager.getFactionByStringID("Kingdom").setTeamLeaderID(heir.m_20148_());
            int price = MerchantData.priceFor(s.level(), f.id, "WOOD");
            press("+16", 0);
            press("›", wood());
            assertEquals(4, held(s.player, Items.f_42616_), "no deposit");
            assertTrue(s.player.receivedMessages().get(s.player.receivedMessages().size() - 1).getString()
                    .contains("Only the leader"), "the refusal is told");
            assertEquals(price, MerchantData.priceFor(s.level(), f.id, "WOOD"), "no new price");
            assertFalse(MerchantClient.view.leaderView, "the refreshed view drops the leader's rights");

            ServerPlayer enemy = Villages.member(s, "Enemy", null);
            s.runAs(enemy, "/recruits faction Raiders");
            VRDiplomacy.setSymmetric(FactionEvents.recruitsDiplomacyManager, "Raiders", "Kingdom", DiplomacyStatus.ENEMY, s.level());
            assertTrue(use(s, enemy, m).contains("You are at war with this village"), "turned away at the right-click");
            float full = m.m_21223_();
            s.runAs(heir, "attack " + m.m_19879_());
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
            s.level().m_6188_().m_6546_(stray.m_6302_(), s.level().m_6188_().m_83489_(f.id));
            s.level().m_7967_(stray);
            assertTrue(stray.f_21345_.m_148105_().stream().noneMatch(w -> w.m_26015_() instanceof MerchantWorkGoal), "work goal stripped on joining");
            assertEquals(List.of(stray), merchants(s), "adopted, no second merchant");
            assertNotNull(MerchantData.recordByUuid(stray.m_20148_()));
        }
    }
}
