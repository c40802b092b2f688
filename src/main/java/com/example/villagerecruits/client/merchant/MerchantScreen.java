/*
 * Draws a village merchant dialog from the latest server snapshot in MerchantClient.view and turns
 * button clicks into request packets sent through VRNetwork.CHANNEL. The mode field picks which of
 * four layouts the init override builds and the render override draws, and a mode switch clears
 * the widgets and builds them again. Click handlers capture the merchant entity id and a row key,
 * then look the row up again in the current snapshot, so newer values are used without rebuilding
 * the buttons. The per-resource sell targets are the only values kept locally. Prices, reserves
 * and tax are sent as absolute new values computed from the snapshot, so the screen shows a change
 * only after the server sends a new snapshot.
 */
package com.example.villagerecruits.client.merchant;

import com.example.villagerecruits.network.C2SMerchantDeposit;
import com.example.villagerecruits.network.C2SMerchantSetPrice;
import com.example.villagerecruits.network.C2SMerchantSetRecruitTax;
import com.example.villagerecruits.network.C2SMerchantSetReserve;
import com.example.villagerecruits.network.C2SMerchantTrade;
import com.example.villagerecruits.network.C2SMerchantWithdraw;
import com.example.villagerecruits.network.S2CMerchantData;
import com.example.villagerecruits.network.VRNetwork;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.gui.widget.ExtendedButton;

/**
 * One dialog with four nav-driven modes: Trade, Prices, Stock (reserve + take) and Recruit Tax
 * (members-only cost markup).
 *
 *  <ul>
 *    <li><b>Trade</b>: pick an emerald target per resource and sell for it.</li>
 *    <li><b>Prices</b> (leaders): trade prices + deposit/withdraw of merchant emeralds.</li>
 *    <li><b>Stock</b>: the village's own reserve per resource + Take.</li>
 *    <li><b>Recruit Tax</b>: set how many extra emeralds other members pay to buy each recruit type.</li>
 *  </ul>
 */
@OnlyIn(Dist.CLIENT)
public class MerchantScreen extends Screen {
    /**
     * Both init and render branch on this value.
     */
    private enum Mode { TRADE, PRICES, STOCK, TAX }
    /**
     * A new screen starts in TRADE, so each screen that MerchantClient.accept opens starts on the
     * trade page.
     */
    private Mode mode = Mode.TRADE;
    /** Emeralds the player wants to sell, per resource key (clamped whenever read). */
    private final Map<String, Integer> targets = new HashMap<>();

    public MerchantScreen() { super(Component.m_237113_("Village Merchant")); }

    /**
     * Reads the stored target, clamps it into 0..sellEmeralds (a negative sellEmeralds counts as
     * 0) and writes the clamped value back, so a lower limit in a newer snapshot also shrinks the
     * stored choice. Example: stored 7 with sellEmeralds 5 returns 5 and keeps 5.
     */
    private int targetFor(S2CMerchantData.Row r) {
        int max = Math.max(0, r.sellEmeralds());
        int t = targets.getOrDefault(r.key(), 0);
        if (t > max) t = max;
        if (t < 0) t = 0;
        targets.put(r.key(), t);
        return t;
    }

    /** Units to give for a target emerald count, honoring cumulative bulk-tier pricing (cumUnits[i] = units for i+1 emeralds). */
    private static int unitsForTarget(S2CMerchantData.Row r, int emeralds) {
        int[] cum = r.cumUnits();
        if (cum == null || emeralds <= 0) return 0;
        // Targets past the end of the table use its last entry. With cum = {10, 19, 27}, 2
        // emeralds gives cum[1] = 19 and 5 gives cum[min(5,3)-1] = cum[2] = 27. An empty array
        // gives idx -1, which returns 0.
        int idx = Math.min(emeralds, cum.length) - 1;
        return idx >= 0 ? cum[idx] : 0;
    }

    /**
     * Reads the volatile field on every call, so each handler and frame sees the newest snapshot.
     */
    private S2CMerchantData view() { return MerchantClient.view; }
    private static final int ROW_H = 12;
    /**
     * Nav buttons sit 16 px above the first row, which matches their 16 px height.
     */
    private int navRowY() { return this.f_96544_ / 2 - 82; }

    /**
     * Row i is drawn at listTop + i * ROW_H in both init and render, so the buttons and the text
     * line up.
     */
    private int listTop() { return this.f_96544_ / 2 - 66; }

    /** Close button sits just below the rows, capped above the screen bottom. */
    private int closeY(int rowsBottom) { return Math.min(rowsBottom + 8, this.f_96544_ - 24); }

    /**
     * The row sits 14 px below the list, which leaves room for the Deposit and Withdraw labels
     * drawn 10 px above it. It is capped 42 px above the bottom because Close is placed 24 px
     * below it. Example: height 240 with 5 rows gives listTop 54, rowsBottom 114, and a deposit
     * row at min(128, 198) = 128.
     */
    private int depositRowY(int rowsBottom) { return Math.min(rowsBottom + 14, this.f_96544_ - 42); }

    @Override
    protected void m_7856_() {
        // With no snapshot, no buttons are added until init runs again, for example on a mode
        // switch.
        S2CMerchantData v = view();
        if (v == null) return;
        int cx = this.f_96543_ / 2;
        int listTop = listTop();
        int n = v.rows.size();
        int rowsBottom = listTop + n * ROW_H;
        // Every request carries the merchant entity id from the snapshot present when the buttons
        // were built.
        int id = v.merchantEntityId;
        switch (mode) {
            case TRADE -> {
                for (int i = 0; i < n; i++) {
                    S2CMerchantData.Row r = v.rows.get(i);
                    int y = listTop + i * ROW_H;
                    // The lambdas capture only the key, and the handlers find the row again in the
                    // current view.
                    m_142416_(new ExtendedButton(cx + 18, y - 1, 13, 11, Component.m_237113_("«"), b -> adjustTarget(r.key(), -8)));
                    m_142416_(new ExtendedButton(cx + 32, y - 1, 13, 11, Component.m_237113_("‹"), b -> adjustTarget(r.key(), -1)));
                    m_142416_(new ExtendedButton(cx + 46, y - 1, 13, 11, Component.m_237113_("›"), b -> adjustTarget(r.key(), 1)));
                    m_142416_(new ExtendedButton(cx + 60, y - 1, 13, 11, Component.m_237113_("»"), b -> adjustTarget(r.key(), 8)));
                    m_142416_(new ExtendedButton(cx + 76, y - 1, 42, 11, Component.m_237113_("Sell"), b -> sell(id, r.key())));
                }
                // The Manage button is offered only when the snapshot marks this player as a
                // leader.
                if (v.leaderView) m_142416_(new ExtendedButton(cx - 45, navRowY(), 90, 16, Component.m_237113_("Manage »"), b -> setMode(Mode.PRICES)));
                m_142416_(new ExtendedButton(cx - 40, closeY(rowsBottom), 80, 20, Component.m_237113_("Close"), b -> m_7379_()));
            }
            case PRICES -> {
                // Each click here sends a new price right away, and nothing is stored on the
                // client.
                for (int i = 0; i < n; i++) {
                    S2CMerchantData.Row r = v.rows.get(i);
                    int y = listTop + i * ROW_H;
                    // Price ladder: ‹ › nudge by 1, « » jump by 8.
                    m_142416_(new ExtendedButton(cx - 34, y - 1, 16, 11, Component.m_237113_("«"), b -> adjustPrice(id, r.key(), -8)));
                    m_142416_(new ExtendedButton(cx - 16, y - 1, 16, 11, Component.m_237113_("‹"), b -> adjustPrice(id, r.key(), -1)));
                    m_142416_(new ExtendedButton(cx + 44, y - 1, 16, 11, Component.m_237113_("›"), b -> adjustPrice(id, r.key(), 1)));
                    m_142416_(new ExtendedButton(cx + 62, y - 1, 16, 11, Component.m_237113_("»"), b -> adjustPrice(id, r.key(), 8)));
                }
                int by = depositRowY(rowsBottom);
                // Positive amounts are the Deposit group and negative amounts the Withdraw group.
                // The All buttons send Integer.MAX_VALUE or Integer.MIN_VALUE in place of a count.
                m_142416_(new ExtendedButton(cx - 122, by, 38, 16, Component.m_237113_("+16"), b -> deposit(id, 16)));
                m_142416_(new ExtendedButton(cx - 82, by, 38, 16, Component.m_237113_("+64"), b -> deposit(id, 64)));
                m_142416_(new ExtendedButton(cx - 42, by, 38, 16, Component.m_237113_("+All"), b -> deposit(id, Integer.MAX_VALUE)));
                m_142416_(new ExtendedButton(cx + 6, by, 38, 16, Component.m_237113_("-16"), b -> deposit(id, -16)));
                m_142416_(new ExtendedButton(cx + 46, by, 38, 16, Component.m_237113_("-64"), b -> deposit(id, -64)));
                m_142416_(new ExtendedButton(cx + 86, by, 38, 16, Component.m_237113_("-All"), b -> deposit(id, Integer.MIN_VALUE)));
                // Trade is always reachable from here, while Recruit Tax and Stock appear only
                // when the snapshot grants access.
                m_142416_(new ExtendedButton(cx - 122, navRowY(), 80, 16, Component.m_237113_("« Trade"), b -> setMode(Mode.TRADE)));
                if (v.taxAccess) m_142416_(new ExtendedButton(cx - 40, navRowY(), 80, 16, Component.m_237113_("Recruit Tax »"), b -> setMode(Mode.TAX)));
                if (v.stockAccess) m_142416_(new ExtendedButton(cx + 42, navRowY(), 80, 16, Component.m_237113_("Stock »"), b -> setMode(Mode.STOCK)));
                // Close goes 24 px under the deposit row rather than at closeY, because the
                // deposit row already sits below the list.
                m_142416_(new ExtendedButton(cx - 40, by + 24, 80, 20, Component.m_237113_("Close"), b -> m_7379_()));
            }
            case STOCK -> {                                                // reserve ‹ › by 8, « » by 64; Take withdraws
                for (int i = 0; i < n; i++) {
                    S2CMerchantData.Row r = v.rows.get(i);
                    int y = listTop + i * ROW_H;
                    m_142416_(new ExtendedButton(cx - 32, y - 1, 14, 11, Component.m_237113_("«"), b -> adjustReserve(id, r.key(), -64)));
                    m_142416_(new ExtendedButton(cx - 16, y - 1, 14, 11, Component.m_237113_("‹"), b -> adjustReserve(id, r.key(), -8)));
                    m_142416_(new ExtendedButton(cx + 22, y - 1, 14, 11, Component.m_237113_("›"), b -> adjustReserve(id, r.key(), 8)));
                    m_142416_(new ExtendedButton(cx + 38, y - 1, 14, 11, Component.m_237113_("»"), b -> adjustReserve(id, r.key(), 64)));
                    // Take sends 64 units, or Integer.MAX_VALUE while Shift is held, which matches
                    // the "Shift = all" hint drawn in render.
                    m_142416_(new ExtendedButton(cx + 58, y - 1, 48, 11, Component.m_237113_("Take"), b -> withdraw(id, r.key(), (m_96638_() ? Integer.MAX_VALUE : 64))));
                }
                m_142416_(new ExtendedButton(cx - 40, navRowY(), 80, 16, Component.m_237113_("« Prices"), b -> setMode(Mode.PRICES)));
                m_142416_(new ExtendedButton(cx - 40, closeY(rowsBottom), 80, 20, Component.m_237113_("Close"), b -> m_7379_()));
            }
            case TAX -> {
                // This mode lists taxRows, not rows, so its own count sets the layout.
                int nt = v.taxRows.size();
                for (int i = 0; i < nt; i++) {
                    S2CMerchantData.TaxRow t = v.taxRows.get(i);
                    int y = listTop + i * ROW_H;
                    // The type string is copied to a local so each lambda captures its own row's
                    // type.
                    String type = t.type();
                    m_142416_(new ExtendedButton(cx + 12, y - 1, 16, 11, Component.m_237113_("«"), b -> adjustTax(id, type, -8)));
                    m_142416_(new ExtendedButton(cx + 30, y - 1, 16, 11, Component.m_237113_("‹"), b -> adjustTax(id, type, -1)));
                    m_142416_(new ExtendedButton(cx + 72, y - 1, 16, 11, Component.m_237113_("›"), b -> adjustTax(id, type, 1)));
                    m_142416_(new ExtendedButton(cx + 90, y - 1, 16, 11, Component.m_237113_("»"), b -> adjustTax(id, type, 8)));
                }
                // Math.max(1, nt) keeps Close below the one "No buyable recruit types." line when
                // the list is empty.
                int taxRowsBottom = listTop + Math.max(1, nt) * ROW_H;
                m_142416_(new ExtendedButton(cx - 40, navRowY(), 80, 16, Component.m_237113_("« Prices"), b -> setMode(Mode.PRICES)));
                m_142416_(new ExtendedButton(cx - 40, closeY(taxRowsBottom), 80, 20, Component.m_237113_("Close"), b -> m_7379_()));
            }
        }
    }


    private void setMode(Mode m) {
        // The local sell targets survive mode switches, because only the mode and the widgets
        // change.
        this.mode = m;
        // Old widgets must be cleared first, or the previous mode's buttons would stay on screen
        // next to the new ones.
        this.m_169413_();
        m_7856_();
    }

    /** Requests a trade for the currently selected emerald target of this resource. */
    private void sell(int id, String key) {
        S2CMerchantData v = view();
        if (v == null) return;
        // If a newer snapshot no longer has this key, the click does nothing.
        S2CMerchantData.Row r = rowByKey(v, key);
        if (r == null) return;
        int target = targetFor(r);                 // clamped to what can currently be sold
        if (target <= 0) return;                   // nothing selected or nothing sellable
        VRNetwork.CHANNEL.sendToServer(new C2SMerchantTrade(id, key, target));
    }

    private void adjustTarget(String key, int delta) {
        S2CMerchantData v = view();
        if (v == null) return;
        S2CMerchantData.Row r = rowByKey(v, key);
        if (r == null) return;
        int max = Math.max(0, r.sellEmeralds());
        // Only the local target changes, and nothing is sent. Example: target 3 with sellEmeralds
        // 5, » (+8) gives min(5, 11) = 5, and « from 3 gives 0.
        int next = Math.max(0, Math.min(max, targetFor(r) + delta));
        targets.put(key, next);
    }

    private void deposit(int id, int amount) {            // amounts come from fixed buttons, never typed
        // The amount is passed through unchanged, including the extreme All values.
        VRNetwork.CHANNEL.sendToServer(new C2SMerchantDeposit(id, amount));
    }

    private void withdraw(int id, String key, int units) {
        VRNetwork.CHANNEL.sendToServer(new C2SMerchantWithdraw(id, key, units));
    }

    private void adjustPrice(int id, String key, int delta) {
        S2CMerchantData v = view();
        if (v == null) return;
        S2CMerchantData.Row r = rowByKey(v, key);
        if (r == null) return;
        // An unset price (0 or below) counts as 1, the same value the Prices row shows, and the
        // result never goes below 1. Example: price 5 with « gives max(1, -3) = 1, and an unset
        // price with › gives 2.
        int base = r.editablePrice() > 0 ? r.editablePrice() : 1;
        int next = Math.max(1, base + delta);
        VRNetwork.CHANNEL.sendToServer(new C2SMerchantSetPrice(id, key, next));
    }

    private void adjustReserve(int id, String key, int delta) {
        S2CMerchantData v = view();
        if (v == null) return;
        S2CMerchantData.Row r = rowByKey(v, key);
        if (r == null) return;
        // The reserve is floored at 0 with no upper bound here. Example: reserve 5 with ‹ (-8)
        // gives 0, and reserve 0 with » gives 64.
        int next = Math.max(0, r.reserve() + delta);
        VRNetwork.CHANNEL.sendToServer(new C2SMerchantSetReserve(id, key, next));
    }

    private static S2CMerchantData.Row rowByKey(S2CMerchantData v, String key) {
        // A linear search that returns the first row with an equal key, or null when none matches.
        for (S2CMerchantData.Row r : v.rows) if (r.key().equals(key)) return r;
        return null;
    }

    private void adjustTax(int id, String type, int delta) {
        S2CMerchantData v = view();
        if (v == null) return;
        S2CMerchantData.TaxRow t = null;
        // The first tax row whose type matches is used.
        for (S2CMerchantData.TaxRow r : v.taxRows) if (r.type().equals(type)) { t = r; break; }
        if (t == null) return;
        // Example: taxMax 10 and tax 7 with » gives min(10, 15) = 10, and tax 3 with « gives 0.
        int next = Math.max(0, Math.min(v.taxMax, t.tax() + delta));     // clamped to the server-sent tax cap
        VRNetwork.CHANNEL.sendToServer(new C2SMerchantSetRecruitTax(id, type, next));
    }


    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float pt) {
        // The background is drawn first and super.m_88315_ last on every path, so the buttons
        // appear over the text.
        this.m_280273_(g);
        S2CMerchantData v = view();
        int cx = this.f_96543_ / 2;
        // The header block starts 116 px above the center: the title is at top, the emerald line
        // at +12 and the subtitle at +24.
        int top = this.f_96544_ / 2 - 116;
        if (v == null) {
            g.m_280137_(this.f_96547_, "Loading...", cx, top + 20, 0xB8D4F0);
            super.m_88315_(g, mouseX, mouseY, pt);
            return;
        }
        g.m_280137_(this.f_96547_, v.title, cx, top, 0xFFFFFF);
        // A negative merchantEmeralds is shown as an unlimited supply rather than as a count.
        String em = v.merchantEmeralds < 0 ? "Emeralds: ∞ (AI mints them)" : "Merchant emeralds: " + v.merchantEmeralds;
        g.m_280137_(this.f_96547_, em, cx, top + 12, 0x55FF55);
        // When trading is barred, the warning takes the subtitle's place for every mode.
        if (!v.canTrade) {
            g.m_280137_(this.f_96547_, "You are at war with this village — cannot trade.", cx, top + 24, 0xFF5555);
        } else {
            String sub = switch (mode) {
                case TRADE -> "Pick emeralds with «‹ ›»: left number = materials given → emeralds/max.";
                case PRICES -> "Set prices (units per emerald) and deposit emeralds.";
                case STOCK -> "Set a reserve (village won't spend below it) · Take = withdraw (Shift = all).";
                case TAX -> "Extra emeralds other members pay to buy recruits (you pay half/base).";
            };
            g.m_280137_(this.f_96547_, sub, cx, top + 24, 0xB8D4F0);
        }
        int listTop = listTop();
        // Tax mode returns early because its rows come from taxRows and have their own layout.
        if (mode == Mode.TAX) {
            renderTaxRows(g, v, cx, listTop);
            super.m_88315_(g, mouseX, mouseY, pt);
            return;
        }
        for (int i = 0; i < v.rows.size(); i++) {
            S2CMerchantData.Row r = v.rows.get(i);
            int y = listTop + i * ROW_H;
            switch (mode) {
                case TRADE -> {
                    // The "§" prefixes are Minecraft formatting codes, which color each segment of
                    // the string.
                    g.m_280056_(this.f_96547_, "§6" + r.display(), cx - 118, y, 0xFFD700, false);
                    int max = Math.max(0, r.sellEmeralds());      // max emeralds you can get
                    int t = targetFor(r);                         // clamped target
                    String info;
                    // A negative unitsPerEmerald marks the resource as closed, and a max of 0
                    // shows the price and the player's own units in place of a target.
                    if (r.unitsPerEmerald() < 0) info = "§cclosed";
                    else if (max <= 0) info = "§f" + r.unitsPerEmerald() + "§7/em §8(have " + r.playerUnits() + ")";
                    else {
                        // Example: 10 units per emerald, cum {10, 19, 27}, target 2 and max 3
                        // shows "10/em 19→2/3".
                        int cost = unitsForTarget(r, t);          // units this target costs (honors bulk tiers)
                        info = "§f" + r.unitsPerEmerald() + "§7/em §b" + cost + "§7→§a" + t + "§7/§e" + max;
                    }
                    g.m_280056_(this.f_96547_, info, cx - 60, y, 0xFFFFFF, false);
                }
                case PRICES -> {
                    g.m_280056_(this.f_96547_, r.display(), cx - 110, y, 0xFFD700, false);
                    // This uses the same fallback to 1 as adjustPrice, so the shown price and the
                    // stepped price start from the same base.
                    int price = r.editablePrice() > 0 ? r.editablePrice() : 1;
                    g.m_280137_(this.f_96547_, "§f" + price + " §7/em", cx + 22, y, 0xFFFFFF);
                }
                case STOCK -> {
                    g.m_280056_(this.f_96547_, r.display() + " §b(" + r.factionStock() + ")", cx - 110, y, 0xFFD700, false);
                    // A reserve of 0 or below is shown as a grey 0.
                    String rv = r.reserve() > 0 ? "§e" + r.reserve() : "§70";
                    g.m_280137_(this.f_96547_, rv, cx + 10, y, 0xFFFFFF);
                }
                default -> {
                }
            }
        }
        if (mode == Mode.PRICES) {
            // The deposit row y is recomputed with the same formula init used, so the labels sit
            // 10 px above those buttons.
            int by = depositRowY(listTop + v.rows.size() * ROW_H);
            g.m_280056_(this.f_96547_, "§eDeposit", cx - 122, by - 10, 0xFFFF55, false);
            g.m_280056_(this.f_96547_, "Withdraw", cx + 6, by - 10, 0xB8D4F0, false);
        }
        super.m_88315_(g, mouseX, mouseY, pt);
    }

    private void renderTaxRows(GuiGraphics g, S2CMerchantData v, int cx, int listTop) {
        // This message fills the space that the Close placement reserved through Math.max(1, nt).
        if (v.taxRows.isEmpty()) {
            g.m_280137_(this.f_96547_, "No buyable recruit types.", cx, listTop + 4, 0xB8D4F0);
            return;
        }
        for (int i = 0; i < v.taxRows.size(); i++) {
            S2CMerchantData.TaxRow t = v.taxRows.get(i);
            int y = listTop + i * ROW_H;
            // Integer division rounds down. Example: patrolBase 9 with tax 3 shows p4/7, and
            // leaderHireBase 12 shows h12/15.
            int pLeader = t.patrolBase() / 2;                       // leader pays half the patrol base
            int pMember = pLeader + t.tax();
            int hLeader = t.leaderHireBase();                       // full hire base
            int hMember = hLeader + t.tax();
            String info = "§6" + t.display()
                    + " §7p§a" + pLeader + "§7/§e" + pMember
                    + " §7h§a" + hLeader + "§7/§e" + hMember;
            g.m_280056_(this.f_96547_, info, cx - 110, y, 0xFFFFFF, false);
            // The current tax is drawn centered between the ‹ and › buttons that init placed for
            // this row.
            g.m_280137_(this.f_96547_, "§f+" + t.tax(), cx + 59, y, 0xFFFFFF);
        }
    }

    /**
     * Returning false keeps the game from pausing while the dialog is open.
     */
    @Override
    public boolean m_7043_() { return false; }
}
