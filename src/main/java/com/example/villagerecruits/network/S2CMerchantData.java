/*
 * Carries one player's merchant-window state from server to client. send asks MerchantTradeEngine
 * for a view, copies it into this class's own Row and TaxRow records, adds the recruit-tax rows
 * and delivers the message to that player alone. encode and decode write and read every field in
 * one fixed order, so the two must change together. On arrival, handle moves the decoded message
 * onto the game thread and passes it to MerchantClient only on a physical client.
 */
package com.example.villagerecruits.network;

import com.example.villagerecruits.client.merchant.MerchantClient;
import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.economy.merchant.MerchantTradeEngine;
import com.example.villagerecruits.economy.merchant.RecruitBuyPricing;
import com.talhanation.workers.entities.MerchantEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

/**
 * Server &rarr; client: the merchant-window view (build via {@link MerchantTradeEngine#buildView},
 * serialise, hand to the client {@link com.example.villagerecruits.client.merchant.MerchantClient}).
 */
public class S2CMerchantData {
    /**
     * One trade line, copied field for field from MerchantTradeEngine.Row so that encode and
     * decode only deal with this record. cumUnits may be null when send builds it, but it is never
     * null after decode.
     */
    public record Row(String key, String display, int category, int unitsPerEmerald, int editablePrice,
                      int playerUnits, int factionStock, int reserve, int sellEmeralds, int[] cumUnits) {}

    /** One recruit-tax row: the faction's tax for the type plus its patrol and leader-hire bases. */
    public record TaxRow(String type, String display, int tax, int patrolBase, int leaderHireBase) {}

    /**
     * All flags come straight from the engine view except taxAccess, which send also gates on the
     * config switch.
     */
    public final boolean playerFaction, leaderView, stockAccess, canTrade, taxAccess;
    /**
     * Read from config on every send, whether or not taxAccess is set.
     */
    public final int taxMax;
    public final int merchantEmeralds;
    public final int merchantEntityId;
    public final String title;
    public final int category;
    public final boolean open;
    public final List<Row> rows;
    /**
     * Empty unless taxAccess held and the merchant's faction passed isPlayerFaction when send ran.
     */
    public final List<TaxRow> taxRows;

    public S2CMerchantData(boolean playerFaction, boolean leaderView, boolean stockAccess, boolean canTrade,
                           boolean taxAccess, int taxMax, int merchantEmeralds, int merchantEntityId, String title,
                           int category, boolean open, List<Row> rows, List<TaxRow> taxRows) {
        this.playerFaction = playerFaction; this.leaderView = leaderView; this.stockAccess = stockAccess;
        this.canTrade = canTrade; this.taxAccess = taxAccess; this.taxMax = taxMax;
        this.merchantEmeralds = merchantEmeralds;
        this.merchantEntityId = merchantEntityId; this.title = title;
        this.category = category; this.open = open; this.rows = rows; this.taxRows = taxRows;
    }

    /**
     * Builds and sends a fresh snapshot to viewer. The open flag is passed through unchanged for
     * the client to read.
     */
    public static void send(ServerLevel level, ServerPlayer viewer, MerchantEntity m, boolean open) {
        MerchantTradeEngine.View v = MerchantTradeEngine.buildView(level, viewer, m);
        List<Row> rows = new ArrayList<>();
        // The engine rows are rebuilt as this class's Row records, in the same order as the view.
        for (MerchantTradeEngine.Row r : v.rows())
            rows.add(new Row(r.key(), r.display(), r.category(), r.unitsPerEmerald(), r.editablePrice(),
                    r.playerUnits(), r.factionStock(), r.reserve(), r.sellEmeralds(), r.cumUnits()));
        // recruit-tax panel only for leaders of a player faction, when enabled in config
        boolean taxAccess = v.leaderView() && v.playerFaction() && VRConfig.COMMON.RECRUIT_BUY_TAX_ENABLED.get();
        int taxMax = VRConfig.COMMON.RECRUIT_TAX_MAX.get();
        List<TaxRow> taxRows = new ArrayList<>();
        // When taxAccess is false, taxRows stays empty and encode writes a tax-row count of zero.
        if (taxAccess) {
            com.example.villagerecruits.faction.VillageFaction f = MerchantTradeEngine.factionOf(m);
            // fid is null when the merchant has no faction, and recruitTaxFor receives that null
            // as is.
            String fid = f != null ? f.id : null;
            // A second check on the faction itself, so taxAccess alone does not fill the rows.
            if (com.example.villagerecruits.economy.merchant.MerchantPricing.isPlayerFaction(f)) {
                for (Map.Entry<String, String> e : RecruitBuyPricing.LABELS.entrySet()) {
                    // skip types without a leader-hire base or whose add-on mod is absent
                    if (RecruitBuyPricing.leaderHireBaseFor(e.getKey()) < 0) continue;
                    // Captain and siege-engineer rows appear only when their compat flags are set;
                    // every other key passes this step.
                    if ("captain".equals(e.getKey()) && !com.example.villagerecruits.events.ExtraClassesCompat.CAPTAIN_MOD_PRESENT) continue;
                    if ("siege_engineer".equals(e.getKey()) && !com.example.villagerecruits.events.ExtraClassesCompat.SIEGE_MOD_PRESENT) continue;
                    // Bases are clamped to at least 0 for the client, so a patrol base of -1 is
                    // sent as 0.
                    taxRows.add(new TaxRow(e.getKey(), e.getValue(),
                            com.example.villagerecruits.economy.merchant.MerchantData.recruitTaxFor(fid, e.getKey()),
                            Math.max(0, RecruitBuyPricing.patrolBaseFor(e.getKey())),
                            Math.max(0, RecruitBuyPricing.leaderHireBaseFor(e.getKey()))));
                }
            }
        }
        S2CMerchantData msg = new S2CMerchantData(v.playerFaction(), v.leaderView(), v.stockAccess(), v.canTrade(),
                taxAccess, taxMax, v.merchantEmeralds(), v.merchantEntityId(), v.title(), v.category(), open, rows, taxRows);
        // PacketDistributor.PLAYER targets only this viewer's connection.
        VRNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> viewer), msg);
    }

    /**
     * Field order here is the wire format. Each write has a matching read at the same position in
     * decode: writeBoolean pairs with readBoolean, m_130130_ with m_130242_, writeInt with readInt
     * and m_130070_ with m_130277_.
     */
    public void encode(FriendlyByteBuf buf) {
        buf.writeBoolean(playerFaction); buf.writeBoolean(leaderView); buf.writeBoolean(stockAccess); buf.writeBoolean(canTrade);
        buf.writeBoolean(taxAccess); buf.m_130130_(taxMax);
        buf.writeInt(merchantEmeralds); buf.writeInt(merchantEntityId); buf.m_130070_(title); buf.m_130130_(category);
        buf.writeBoolean(open); buf.m_130130_(rows.size());
        for (Row r : rows) {
            buf.m_130070_(r.key()); buf.m_130070_(r.display()); buf.m_130130_(r.category());
            buf.writeInt(r.unitsPerEmerald()); buf.writeInt(r.editablePrice());
            buf.m_130130_(r.playerUnits()); buf.m_130130_(r.factionStock()); buf.m_130130_(r.reserve()); buf.m_130130_(r.sellEmeralds());
            // A null cumUnits is written as length 0, so the client gets an empty array instead of
            // null.
            int[] cum = r.cumUnits() != null ? r.cumUnits() : new int[0]; buf.m_130130_(cum.length);
            for (int u : cum) buf.m_130130_(u);
        }
        // Tax rows follow the trade rows with their own count prefix, so three trade rows and zero
        // tax rows is a valid message.
        buf.m_130130_(taxRows.size());
        for (TaxRow t : taxRows) { buf.m_130070_(t.type()); buf.m_130070_(t.display()); buf.m_130130_(t.tax()); buf.m_130130_(t.patrolBase()); buf.m_130130_(t.leaderHireBase()); }
    }

    /**
     * Reads back in exactly the order encode wrote; one read out of place shifts every later
     * field.
     */
    public static S2CMerchantData decode(FriendlyByteBuf buf) {
        boolean pf = buf.readBoolean(), lv = buf.readBoolean(), sa = buf.readBoolean(), ct = buf.readBoolean();
        boolean taxAccess = buf.readBoolean(); int taxMax = buf.m_130242_();
        int es = buf.readInt(), mid = buf.readInt(); String title = buf.m_130277_(); int cat = buf.m_130242_(); boolean open = buf.readBoolean();
        int n = buf.m_130242_(); List<Row> rows = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            String key = buf.m_130277_(), display = buf.m_130277_(); int category = buf.m_130242_();
            int unitsPer = buf.readInt(), editable = buf.readInt();
            int pu = buf.m_130242_(), fs = buf.m_130242_(), rs = buf.m_130242_(), se = buf.m_130242_();
            // Each array is read after its own length, matching the length-then-values layout from
            // encode.
            int cl = buf.m_130242_(); int[] cum = new int[cl]; for (int j = 0; j < cl; j++) cum[j] = buf.m_130242_();
            rows.add(new Row(key, display, category, unitsPer, editable, pu, fs, rs, se, cum));
        }
        int tn = buf.m_130242_(); List<TaxRow> taxRows = new ArrayList<>();
        // Java evaluates arguments left to right, so the values are read in the record's order:
        // type, display, tax, patrolBase, leaderHireBase.
        for (int i = 0; i < tn; i++) taxRows.add(new TaxRow(buf.m_130277_(), buf.m_130277_(), buf.m_130242_(), buf.m_130242_(), buf.m_130242_()));
        return new S2CMerchantData(pf, lv, sa, ct, taxAccess, taxMax, es, mid, title, cat, open, rows, taxRows);
    }

    public static void handle(S2CMerchantData msg, Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        // Handlers registered with consumerNetworkThread run on the network thread, so the client
        // call is queued for the main thread. DistExecutor keeps MerchantClient from being touched
        // on a dedicated server.
        ctx.enqueueWork(() ->
                DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> MerchantClient.accept(msg)));
        // Marks the packet handled right away, even though the queued work runs later.
        ctx.setPacketHandled(true);
    }
}
