package com.example.villagerecruits.economy.merchant;

import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.diplomacy.LeaderInteractionManager;
import com.example.villagerecruits.economy.materials.VillageEquipmentStock;
import com.example.villagerecruits.economy.materials.VillageMaterialStock;
import com.example.villagerecruits.economy.merchant.MerchantData.Cat;
import com.example.villagerecruits.economy.merchant.MerchantResources.Category;
import com.example.villagerecruits.economy.merchant.MerchantResources.Res;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.talhanation.workers.entities.MerchantEntity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Server-side trade logic for the categoried merchant trading screen.
 *
 * <p>The screen sends a resource key + an amount and gets back a {@link Result}.
 * The emerald count of a sale is simulated up-front before goods are removed.
 *
 * <p>Money model: a player-faction merchant pays out of the emeralds it holds
 * in its inventory; with none, selling is refused. Merchants of other factions
 * pay without limit. The player always receives real emerald items.
 */
public final class MerchantTradeEngine {
    /** First merchant inventory slot used for deposited emeralds. */
    private static final int FIRST_FREE_SLOT = 6;

    private MerchantTradeEngine() {}

    public enum Result { OK, AT_WAR, CLOSED, NO_GOODS, NO_EMERALDS, NONE_CHOSEN, INVALID }

    /** Server-side result so the handler can play a confirm/failure sound. */
    public static final class SellOutcome {
        public final Result result;
        public final int emeralds;   // emeralds actually earned (0 on failure)
        public final int have;       // units held (NO_GOODS detail)
        public final int perEmerald; // units each emerald would cost (NO_GOODS)
        public SellOutcome(Result result, int emeralds) { this(result, emeralds, 0, 0); }
        public SellOutcome(Result result, int emeralds, int have, int perEmerald) {
            this.result = result; this.emeralds = emeralds; this.have = have; this.perEmerald = perEmerald;
        }
    }

    /** One resource row as shown on the list screen (plain data for the client). */
    public record Row(String key, String display, int category, int unitsPerEmerald, int editablePrice,
                      int playerUnits, int factionStock, int reserve, int sellEmeralds, int[] cumUnits) {}

    /** Everything the list screen needs in one packet. */
    public record View(boolean playerFaction, boolean leaderView, boolean stockAccess,
                       boolean canTrade,                 // false while at war with the merchant's faction
                       int merchantEmeralds, int merchantEntityId,
                       String title, int category, List<Row> rows) {}

    // -----------------------------------------------------------------------
    // Faction / category resolution
    // -----------------------------------------------------------------------

    /** The faction this merchant trades for, or null if unassigned. */
    public static VillageFaction factionOf(MerchantEntity merchant) {
        String id = com.example.villagerecruits.entities.ai.FactionTargeting.factionOf(merchant);
        return id == null ? null : VillageFactionManager.getFaction(id);
    }

    public static Cat categoryOf(MerchantEntity merchant) {
        MerchantData.Rec rec = MerchantData.recordByUuid(merchant.m_20148_());
        return rec != null && rec.cat != null ? rec.cat : Cat.MIXED;
    }

    /** The resources this merchant's category actually trades. */
    public static List<Res> tradedResources(Cat cat) {
        if (cat == Cat.BUILD) return MerchantResources.forCategory(Category.BUILD);
        if (cat == Cat.WEAPON) return MerchantResources.forCategory(Category.WEAPON);
        return MerchantResources.all();
    }

    // -----------------------------------------------------------------------
    // List-screen data
    // -----------------------------------------------------------------------

    /** Builds the full list-screen view for a player + merchant pair. */
    public static View buildView(ServerLevel level, ServerPlayer viewer, MerchantEntity merchant) {
        VillageFaction faction = factionOf(merchant);
        boolean playerFaction = MerchantPricing.isPlayerFaction(faction);
        boolean leaderView = playerFaction && faction != null
                && LeaderInteractionManager.isFactionLeader(viewer, faction.id);
        boolean stockAccess = leaderView && stockAccessEnabled();
        // Trading is off while the player's faction and the merchant's faction
        // are at war.
        String playerFactionId = com.example.villagerecruits.entities.ai.FactionTargeting
                .factionOf(viewer);
        boolean canTrade = faction != null
                && !com.example.villagerecruits.entities.ai.FactionTargeting
                        .atWar(playerFactionId, faction.id);

        int merchantEmeralds = playerFaction ? countEmeralds(merchant) : -1;
        Cat cat = categoryOf(merchant);
        // A player-faction merchant can pay out at most the emeralds it holds;
        // other factions pay without limit.

        int promisedEmeralds = playerFaction ? countEmeralds(merchant) : Integer.MAX_VALUE;
        List<Row> rows = new ArrayList<>();
        if (faction != null) {
            for (Res res : tradedResources(cat)) {
                // Hide resources this faction doesn't need.
                if (!MerchantResources.isNeeded(level, merchant.m_20183_(), res)) continue;
                int stock = MerchantPricing.currentStock(faction, res);
                int perEmerald = MerchantPricing.unitsPerEmerald(level, faction, res, stock);
                int price = playerFaction ? MerchantData.priceFor(level, faction.id, res.key) : -1;
                int have = MerchantResources.countUnits(viewer.m_150109_(), res);
                int sellEm = simulateEmeralds(level, faction, res, have, stock, promisedEmeralds);
                int[] cum = cumulativeUnits(level, faction, res, stock, sellEm);
                int fstock = stockAccess ? factionStockOf(faction, res) : 0;
                int reserve = stockAccess ? MerchantData.reserveFor(faction.id, res.key) : 0;
                rows.add(new Row(res.key, res.display, res.category.ordinal(), perEmerald, price,
                        have, fstock, reserve, sellEm, cum));
            }
        }
        String title = merchant.m_7755_().getString();
        return new View(playerFaction, leaderView, stockAccess, canTrade, merchantEmeralds,
                merchant.m_19879_(), title, cat.ordinal(), rows);
    }

    /** Current on-hand stock for one resource of a faction. */
    public static int factionStockOf(VillageFaction faction, Res res) {
        if (faction == null || res == null) return 0;
        return res.isBuild()
                ? VillageMaterialStock.get(faction, res.family)
                : VillageEquipmentStock.get(faction, res.key);
    }

    public static boolean stockAccessEnabled() {
        return VRConfig.COMMON.MERCHANT_LEADER_STOCK_ACCESS.get();
    }

    // -----------------------------------------------------------------------
    // Withdraw (leader takes faction stock out for free)
    // -----------------------------------------------------------------------

    /** Withdrawal item for one trade resource (a vanilla item for build
     *  materials; the resource's weapon item otherwise). */
    public static Item withdrawalItem(Res res) {
        if (res == null) return null;
        if (!res.isBuild()) return MerchantResources.weaponItem(res.key);
        return switch (res.family) {
            case WOOD -> Items.f_42647_;
            case STONE -> Items.f_42594_;
            case SAND -> Items.f_41830_;
            case WOOL -> Items.f_41870_;
        };
    }

    /** Leader-only, free: pull up to {@code units} of a resource out of the
     *  faction's on-hand stock into the player's inventory. Returns units taken. */
    public static int withdraw(ServerLevel level, ServerPlayer player, MerchantEntity merchant,
                               String resKey, int units) {
        if (!stockAccessEnabled() || units <= 0) return 0;
        VillageFaction faction = factionOf(merchant);
        if (!MerchantPricing.isPlayerFaction(faction)) return 0;
        if (!LeaderInteractionManager.isFactionLeader(player, faction.id)) return 0;
        Res res = MerchantResources.byKey(resKey);
        if (res == null) return 0;
        // A stale client must not withdraw build stock from a weapon merchant
        // (and vice versa).
        Cat cat = categoryOf(merchant);
        if (cat == Cat.BUILD && !res.isBuild()) return 0;
        if (cat == Cat.WEAPON && res.isBuild()) return 0;
        Item item = withdrawalItem(res);
        if (item == null) return 0;
        int taken = res.isBuild()
                ? VillageMaterialStock.take(level, faction, res.family, units)
                : VillageEquipmentStock.take(level, faction, res.key, units);
        if (taken <= 0) return 0;
        giveItems(player, item, taken);
        return taken;
    }

    private static void giveItems(ServerPlayer player, Item item, int count) {
        int maxStack = item.m_7968_().m_41741_();
        int remaining = count;
        while (remaining > 0) {
            int now = Math.min(maxStack, remaining);
            giveToPlayer(player, new ItemStack(item, now));
            remaining -= now;
        }
    }

    // -----------------------------------------------------------------------
    // Sell — multi-step: each emerald costs the units quoted at the stock so far
    // -----------------------------------------------------------------------

    /** Walks the quote step-by-step for up to {@code emeraldBudget} emeralds,
     *  returning how many can actually be paid: limited by the seller's units,
     *  the quote at the growing stock (which may close the trade) and the
     *  budget. Shared by the list rows and the sell path. */
    public static int simulateEmeralds(ServerLevel level, VillageFaction faction, Res res,
                                       int available, int startStock, int emeraldBudget) {
        int stock = startStock;
        int units = 0;
        int emeralds = 0;
        while (emeralds < emeraldBudget) {
            int per = MerchantPricing.unitsPerEmerald(level, faction, res, stock + units);
            if (per == -1 || available - units < per) break;
            units += per;
            emeralds++;
        }
        return emeralds;
    }

    /** Units spent for a given emerald count, quoting each step at the stock
     *  grown by the units already sold. */
    private static int unitsForEmeralds(ServerLevel level, VillageFaction faction, Res res,
                                        int startStock, int emeralds) {
        int stock = startStock;
        int units = 0;
        for (int i = 0; i < emeralds; i++) {
            int per = MerchantPricing.unitsPerEmerald(level, faction, res, stock + units);
            if (per == -1) break;
            units += per;
        }
        return units;
    }

    /** Cumulative unit cost for 1..emeralds — the detail screen's quantity
     *  steps. */
    public static int[] cumulativeUnits(ServerLevel level, VillageFaction faction, Res res,
                                        int startStock, int emeralds) {
        int[] cum = new int[Math.max(0, emeralds)];
        int stock = startStock;
        int total = 0;
        for (int i = 0; i < cum.length; i++) {
            int per = MerchantPricing.unitsPerEmerald(level, faction, res, stock + total);
            if (per == -1) {
                for (int j = i; j < cum.length; j++) cum[j] = total;
                break;
            }
            total += per;
            cum[i] = total;
        }
        return cum;
    }

    /**
     * Attempts to sell {@code desiredEmeralds} worth of {@code resKey} to the merchant.
     * Sells as many units as actually fit; removes goods, restocks the faction,
     * deducts the merchant's emeralds and pays out emerald items.
     */
    public static SellOutcome sell(ServerLevel level, ServerPlayer player, MerchantEntity merchant,
                                   String resKey, int desiredEmeralds) {
        VillageFaction faction = factionOf(merchant);
        if (faction == null) return new SellOutcome(Result.INVALID, 0);
        if (desiredEmeralds <= 0) return new SellOutcome(Result.NONE_CHOSEN, 0);
        // Never trade with a hostile faction, even if a client requests it.
        if (com.example.villagerecruits.entities.ai.FactionTargeting.atWar(
                com.example.villagerecruits.entities.ai.FactionTargeting.factionOf(player), faction.id))
            return new SellOutcome(Result.AT_WAR, 0);
        Res res = MerchantResources.byKey(resKey);
        if (res == null) return new SellOutcome(Result.INVALID, 0);
        // Reject goods outside the merchant's category.
        Cat cat = categoryOf(merchant);
        if (cat == Cat.BUILD && !res.isBuild()) return new SellOutcome(Result.INVALID, 0);
        if (cat == Cat.WEAPON && res.isBuild()) return new SellOutcome(Result.INVALID, 0);
        // A faction that doesn't need the resource isn't buying it —
        // refused server-side too, for stale clients.
        if (!MerchantResources.isNeeded(level, merchant.m_20183_(), res))
            return new SellOutcome(Result.CLOSED, 0);

        // Emerald budget: a player-faction merchant pays out of its inventory;
        // other factions are unbounded.
        boolean playerFaction = MerchantPricing.isPlayerFaction(faction);
        int promisedEmeralds = playerFaction ? countEmeralds(merchant) : Integer.MAX_VALUE;

        int available = MerchantResources.countUnits(player.m_150109_(), res);
        int startStock = MerchantPricing.currentStock(faction, res);
        int emeralds = simulateEmeralds(level, faction, res, available, startStock, promisedEmeralds);
        int emeraldCount = Math.min(desiredEmeralds, emeralds);
        int units = unitsForEmeralds(level, faction, res, startStock, emeraldCount);

        if (emeraldCount <= 0) {
            int per = MerchantPricing.unitsPerEmerald(level, faction, res, startStock);
            if (per == -1) return new SellOutcome(Result.CLOSED, 0);
            if (playerFaction && promisedEmeralds <= 0) return new SellOutcome(Result.NO_EMERALDS, 0);
            return new SellOutcome(Result.NO_GOODS, 0, available, per);
        }

        // Remove goods from the player, restock the faction, pay out emeralds.
        int taken = MerchantResources.removeUnits(player.m_150109_(), res, units);
        if (taken <= 0) {
            return new SellOutcome(Result.NO_GOODS, 0);
        }
        if (res.isBuild()) {
            VillageMaterialStock.add(level, faction, res.family, taken);
        } else {
            VillageEquipmentStock.add(level, faction, res.key, taken);
        }
        if (playerFaction) {
            removeEmeralds(merchant, emeraldCount);
        }
        giveToPlayer(player, new ItemStack(Items.f_42616_, emeraldCount));
        return new SellOutcome(Result.OK, emeraldCount);
    }

    // -----------------------------------------------------------------------
    // Merchant inventory emeralds
    // -----------------------------------------------------------------------

    /** Total emeralds held in the merchant's inventory. */
    public static int countEmeralds(MerchantEntity merchant) {
        Container inv = merchant.getInventory();
        int total = 0;
        for (int i = 0; i < inv.m_6643_(); i++) {
            ItemStack s = inv.m_8020_(i);
            if (s.m_150930_(Items.f_42616_)) total += s.m_41613_();
        }
        return total;
    }

    private static void removeEmeralds(MerchantEntity merchant, int amount) {
        Container inv = merchant.getInventory();
        int left = amount;
        for (int i = 0; i < inv.m_6643_() && left > 0; i++) {
            ItemStack s = inv.m_8020_(i);
            if (s.m_150930_(Items.f_42616_)) {
                int take = Math.min(left, s.m_41613_());
                s.m_41774_(take);
                if (s.m_41619_()) inv.m_6836_(i, ItemStack.f_41583_);
                left -= take;
            }
        }
        inv.m_6596_();
    }

    /**
     * Puts up to {@code amount} emeralds into the merchant's inventory, filling
     * empty slots and topping up emerald stacks. Returns the deposited amount.
     */
    public static int depositEmeralds(MerchantEntity merchant, int amount) {
        Container inv = merchant.getInventory();
        int max = Items.f_42616_.m_7968_().m_41741_();
        int usable = inv.m_6643_();
        // Start at the first free slot, or at the last slot of a smaller inventory.
        int start = Math.min(FIRST_FREE_SLOT, Math.max(0, usable - 1));
        int left = amount;
        for (int i = start; i < usable && left > 0; i++) {
            ItemStack s = inv.m_8020_(i);
            if (s.m_41619_()) {
                int put = Math.min(max, left);
                inv.m_6836_(i, new ItemStack(Items.f_42616_, put));
                left -= put;
            } else if (s.m_150930_(Items.f_42616_) && s.m_41613_() < max) {
                int put = Math.min(max - s.m_41613_(), left);
                s.m_41769_(put);
                left -= put;
            }
        }
        if (left != amount) inv.m_6596_();
        return amount - left;
    }

    /** Removes up to {@code amount} emeralds from the merchant's inventory.
     *  Returns the withdrawn amount. */
    public static int withdrawEmeralds(MerchantEntity merchant, int amount) {
        int have = countEmeralds(merchant);
        int take = Math.min(Math.max(0, amount), have);
        if (take > 0) removeEmeralds(merchant, take);
        return take;
    }

    private static void giveToPlayer(ServerPlayer player, ItemStack stack) {
        Inventory inv = player.m_150109_();
        if (!inv.m_36054_(stack) && !stack.m_41619_()) {
            player.m_36176_(stack, false);
        }
    }
}
