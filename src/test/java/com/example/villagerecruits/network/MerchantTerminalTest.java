package com.example.villagerecruits.network;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.List;
import java.util.function.Function;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.example.villagerecruits.TestServer;
import com.example.villagerecruits.Villages;
import com.example.villagerecruits.client.merchant.MerchantClient;
import com.example.villagerecruits.client.merchant.MerchantScreen;
import com.example.villagerecruits.diplomacy.VRDiplomacy;
import com.example.villagerecruits.economy.merchant.MerchantData;
import com.example.villagerecruits.economy.merchant.MerchantTradeEngine;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.talhanation.recruits.FactionEvents;
import com.talhanation.recruits.world.RecruitsDiplomacyManager.DiplomacyStatus;
import com.talhanation.workers.entities.MerchantEntity;
import com.talhanation.workers.entities.ai.MerchantWorkGoal;
import com.talhanation.workers.init.ModEntityTypes;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;

/** J3 from the client: right-click a village merchant, then work its screen's buttons (packets through the channel). */
class MerchantTerminalTest {

    static final BlockPos BLOCK = new BlockPos(40, 64, 40);

    /** The village's merchants once its merchant tick has run. */
    static List<MerchantEntity> merchants(TestServer s) {
        s.tick(40);
        return s.level().m_45976_(MerchantEntity.class, new AABB(BLOCK).m_82400_(48)).stream().filter(MerchantEntity::m_6084_).toList();
    }

    /** The player steps up to the merchant and right-clicks it; returns what was printed. */
    static String use(TestServer s, ServerPlayer p, MerchantEntity m) {
        return s.runAs(p, "move " + m.m_20185_() + " " + m.m_20186_() + " " + (m.m_20189_() + 2), "use " + m.m_19879_());
    }

    /** Presses the button with this label; with a key, the one on that row (buttons follow the rows). */
    static void press(String label, String key) {
        Function<Object, String> keyOf = r -> r instanceof S2CMerchantData.Row row ? row.key() : ((S2CMerchantData.TaxRow) r).type();
        List<?> rows = MerchantClient.view.rows.stream().anyMatch(r -> r.key().equals(key)) ? MerchantClient.view.rows : MerchantClient.view.taxRows;
        int n = key == null ? 0 : rows.stream().map(keyOf).toList().indexOf(key);
        assertTrue(n >= 0, key);
        List<Button> bs = Minecraft.m_91087_().f_91080_.getWidgets().stream()
                .filter(w -> w instanceof Button b && b.getMessage().getString().equals(label)).map(w -> (Button) w).toList();
        assertTrue(bs.size() > n, label + " " + key);
        bs.get(n).onPress();
    }

    static S2CMerchantData.Row row(String key) {
        return MerchantClient.view.rows.stream().filter(r -> r.key().equals(key)).findFirst().orElseThrow();
    }

    static int held(TestServer s, ServerPlayer p, net.minecraft.world.item.Item item) {
        return p.m_150109_().m_18947_(item);
    }

    /** The player founds Raiders, at war with Kingdom. */
    static void war(TestServer s, ServerPlayer p) {
        s.runAs(p, "/recruits faction Raiders");
        VRDiplomacy.setSymmetric(FactionEvents.recruitsDiplomacyManager, "Raiders", "Kingdom", DiplomacyStatus.ENEMY, s.level());
    }

    @Test
    void leaderTradesSetsPricesMovesEmeraldsAndStockAndTaxesFromTheScreen(@TempDir Path dir) {
        try (TestServer s = new TestServer(dir.resolve("w"))) {
            VillageFaction f = Villages.playerVillage(s, "Kingdom", BLOCK, 1);
            MerchantEntity m = merchants(s).get(0);
            use(s, s.player, m);
            assertInstanceOf(MerchantScreen.class, Minecraft.m_91087_().f_91080_, "right-click opens the terminal");
            S2CMerchantData v = MerchantClient.view;
            assertTrue(v.leaderView && v.stockAccess && v.taxAccess);
            assertEquals(m.m_19879_(), v.merchantEntityId);
            s.player.m_150109_().m_36054_(new ItemStack(Items.f_42616_, 20));
            s.player.m_150109_().m_36054_(new ItemStack(Items.f_42647_, 64));

            press("Manage »", null);
            press("+16", null);
            assertEquals(16, MerchantClient.view.merchantEmeralds, "deposit, and the view refreshes");
            assertEquals(4, held(s, s.player, Items.f_42616_));
            int price = row("WOOD").editablePrice();
            press("‹", "WOOD");
            assertEquals(price - 1, row("WOOD").editablePrice());
            assertEquals(price - 1, MerchantData.priceFor(s.level(), f.id, "WOOD"));

            press("« Trade", null);
            press("›", "WOOD");
            press("›", "WOOD");
            press("Sell", "WOOD");
            assertEquals(64 - 2 * (price - 1), held(s, s.player, Items.f_42647_), "sold at the leader's price");
            assertEquals(6, held(s, s.player, Items.f_42616_));
            assertEquals(14, MerchantClient.view.merchantEmeralds);

            press("Manage »", null);
            press("Stock »", null);
            int reserve = row("WOOD").reserve();
            press("›", "WOOD");
            assertEquals(reserve + 8, row("WOOD").reserve());
            int stock = row("WOOD").factionStock(), planks = held(s, s.player, Items.f_42647_);
            assertTrue(stock > 0);
            press("Take", "WOOD");
            assertEquals(planks + Math.min(64, stock), held(s, s.player, Items.f_42647_));
            assertEquals(stock - Math.min(64, stock), row("WOOD").factionStock());

            press("« Prices", null);
            press("Recruit Tax »", null);
            int tax = MerchantData.recruitTaxFor(f.id, "recruit");
            press("»", "recruit");
            assertEquals(tax + 8, MerchantData.recruitTaxFor(f.id, "recruit"));
            assertEquals(tax + 8, MerchantClient.view.taxRows.stream().filter(t -> t.type().equals("recruit")).findFirst().orElseThrow().tax());
            press("« Prices", null);
            press("-All", null);
            assertEquals(0, MerchantClient.view.merchantEmeralds);
            assertEquals(20, held(s, s.player, Items.f_42616_));
            press("Close", null);
            assertNull(Minecraft.m_91087_().f_91080_);
        }
    }

    @Test
    void withoutTheRightOrOutOfReachNothingChanges(@TempDir Path dir) {
        try (TestServer s = new TestServer(dir.resolve("w"))) {
            VillageFaction f = Villages.playerVillage(s, "Kingdom", BLOCK, 1);
            MerchantEntity m = merchants(s).get(0);
            s.player.m_150109_().m_36054_(new ItemStack(Items.f_42616_, 20));
            s.player.m_150109_().m_36054_(new ItemStack(Items.f_42647_, 64));
            use(s, s.player, m);
            press("Manage »", null);
            press("+16", null);
            press("« Trade", null);
            press("›", "WOOD");
            S2CMerchantData before = MerchantClient.view;
            s.run("move " + m.m_20185_() + " " + m.m_20186_() + " " + (m.m_20189_() + 20));
            press("Sell", "WOOD");
            assertEquals(64, held(s, s.player, Items.f_42647_), "out of reach: no sale");
            assertSame(before, MerchantClient.view, "and no answer");

            use(s, s.player, m);
            press("Manage »", null);
            // Leadership passes to a member while the old leader's window is open.
            ServerPlayer heir = Villages.member(s, "Heir", "Kingdom");
            FactionEvents.recruitsFactionManager.getFactionByStringID("Kingdom").setTeamLeaderID(heir.m_20148_());
            int price = MerchantData.priceFor(s.level(), f.id, "WOOD");
            press("+16", null);
            press("›", "WOOD");
            assertEquals(4, held(s, s.player, Items.f_42616_), "no deposit");
            assertEquals(16, MerchantTradeEngine.countEmeralds(m));
            assertEquals(price, MerchantData.priceFor(s.level(), f.id, "WOOD"), "no price change");
            assertFalse(MerchantClient.view.leaderView, "the refreshed view drops the leader's rights");

            // A non-operator at war with the village is turned away at the right-click.
            ServerPlayer enemy = Villages.member(s, "Enemy", null);
            war(s, enemy);
            assertTrue(use(s, enemy, m).contains("You are at war with this village"));
        }
    }

    @Test
    void merchantIsShieldedFromItsOwnFactionAndAStrayOneIsAdopted(@TempDir Path dir) {
        try (TestServer s = new TestServer(dir.resolve("w"))) {
            VillageFaction f = Villages.playerVillage(s, "Kingdom", BLOCK, 1);
            MerchantEntity stray = ModEntityTypes.MERCHANT.get().m_20615_(s.level());
            stray.setOwnerUUID(java.util.Optional.of(VillageFactionManager.FAKE_OWNER));
            stray.m_7678_(BLOCK.m_123341_() + 3.5, 64, BLOCK.m_123343_() + 3.5, 0, 0);
            s.level().m_6188_().m_6546_(stray.m_6302_(), s.level().m_6188_().m_83489_(f.id));
            s.level().m_7967_(stray);
            assertTrue(stray.f_21345_.m_148105_().stream().noneMatch(w -> w.m_26015_() instanceof MerchantWorkGoal),
                    "its work goal is stripped as it joins");
            List<MerchantEntity> all = merchants(s);
            assertEquals(List.of(stray), all, "adopted instead of a new one spawned");
            assertNotNull(MerchantData.recordByUuid(stray.m_20148_()));

            ServerPlayer member = Villages.member(s, "Member", "Kingdom");
            float hp = stray.getHealth();
            s.runAs(member, "attack " + stray.m_19879_());
            assertEquals(hp, stray.getHealth(), "its own faction cannot hurt it");
            ServerPlayer enemy = Villages.member(s, "Enemy", null);
            war(s, enemy);
            s.runAs(enemy, "attack " + stray.m_19879_());
            assertTrue(stray.getHealth() < hp, "an enemy at war can");
        }
    }
}
