/*
 * Persists the merchant state kept in MerchantData's static maps. The savedata object has no
 * fields of its own, so those maps are the shared state that both directions work on. The write
 * override walks BY_CENTER, PRICES, RESERVES, RECRUIT_TAX and PENDING_EMERALDS into five named
 * lists. load calls MerchantData.reset() and then rebuilds the maps from those lists. get either
 * loads stored data or, when none exists, calls reset and returns an empty instance, so reset runs
 * on both paths before the maps are used.
 */
package com.example.villagerecruits.data;

import com.example.villagerecruits.economy.merchant.MerchantData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/** World savedata persisting {@link MerchantData} — the merchant records per
 *  village, each faction's prices, reserves and recruit taxes, and the pending emeralds. */
public class MerchantSaveData extends SavedData {

    /**
     * This is the name under which get stores and looks up the data; renaming it leaves data saved
     * under the old name unread.
     */
    public static final String DATA_NAME = "village_merchants";

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag centers = new ListTag();
        for (Map.Entry<Long, List<MerchantData.Rec>> e : MerchantData.BY_CENTER.entrySet()) {
            // Centers with no records are left out, so after a reload they have no BY_CENTER entry
            // at all rather than an empty list.
            if (e.getValue().isEmpty()) continue;
            CompoundTag ct = new CompoundTag();
            ct.m_128356_("Center", e.getKey());
            ListTag recs = new ListTag();
            for (MerchantData.Rec r : e.getValue()) {
                CompoundTag rt = new CompoundTag();
                // A null uuid writes no Uuid key, and load reads a missing key back as null.
                if (r.uuid != null) rt.m_128362_("Uuid", r.uuid);
                // The category is stored as its enum ordinal, with a null category saved as MIXED.
                // Reordering or inserting Cat constants therefore changes what older saves load
                // as.
                rt.m_128405_("Cat", r.cat == null ? MerchantData.Cat.MIXED.ordinal() : r.cat.ordinal());
                rt.m_128356_("Dead", r.deadSince);
                recs.add(rt);
            }
            ct.m_128365_("Recs", recs);
            centers.add(ct);
        }
        tag.m_128365_("Centers", centers);

        ListTag prices = new ListTag();
        for (Map.Entry<String, Map<String, Integer>> e : MerchantData.PRICES.entrySet()) {
            if (e.getValue().isEmpty()) continue;
            CompoundTag ct = new CompoundTag();
            ct.m_128359_("Faction", e.getKey());
            CompoundTag pm = new CompoundTag();
            for (Map.Entry<String, Integer> p : e.getValue().entrySet()) pm.m_128405_(p.getKey(), p.getValue());
            ct.m_128365_("Prices", pm);
            prices.add(ct);
        }
        tag.m_128365_("FactionPrices", prices);

        ListTag reserves = new ListTag();
        for (Map.Entry<String, Map<String, Integer>> e : MerchantData.RESERVES.entrySet()) {
            if (e.getValue().isEmpty()) continue;
            CompoundTag ct = new CompoundTag();
            ct.m_128359_("Faction", e.getKey());
            CompoundTag rm = new CompoundTag();
            for (Map.Entry<String, Integer> p : e.getValue().entrySet()) {
                // Reserves that are null, zero or negative are dropped; load likewise keeps only
                // positive amounts.
                if (p.getValue() == null || p.getValue() <= 0) continue;
                rm.m_128405_(p.getKey(), p.getValue());
            }
            if (rm.m_128456_()) continue;
            ct.m_128365_("Reserves", rm);
            reserves.add(ct);
        }
        tag.m_128365_("FactionReserves", reserves);
        ListTag taxes = new ListTag();
        for (Map.Entry<String, Map<String, Integer>> e : MerchantData.RECRUIT_TAX.entrySet()) {
            if (e.getValue().isEmpty()) continue;
            CompoundTag ct = new CompoundTag();
            ct.m_128359_("Faction", e.getKey());
            CompoundTag tm = new CompoundTag();
            for (Map.Entry<String, Integer> p : e.getValue().entrySet())
                if (p.getValue() != null) tm.m_128405_(p.getKey(), p.getValue());
            ct.m_128365_("Tax", tm);
            taxes.add(ct);
        }
        tag.m_128365_("FactionRecruitTax", taxes);
        // Emeralds pending per village center.
        ListTag pending = new ListTag();
        for (Map.Entry<Long, Integer> pe : MerchantData.PENDING_EMERALDS.entrySet()) {
            // Only positive pending amounts are written, so a center whose pending value is zero
            // or null has no entry after reload.
            if (pe.getValue() == null || pe.getValue() <= 0) continue;
            CompoundTag ct = new CompoundTag();
            ct.m_128356_("Center", pe.getKey());
            ct.m_128405_("Emeralds", pe.getValue());
            pending.add(ct);
        }
        tag.m_128365_("PendingEmeralds", pending);
        return tag;
    }

    public static MerchantSaveData load(CompoundTag tag) {
        // reset() runs first so that the maps hold only what this tag contains.
        MerchantData.reset();
        ListTag centers = tag.m_128437_("Centers", 10);
        for (int i = 0; i < centers.size(); i++) {
            CompoundTag ct = centers.m_128728_(i);
            long center = ct.m_128454_("Center");
            List<MerchantData.Rec> list = new ArrayList<>();
            ListTag recs = ct.m_128437_("Recs", 10);
            for (int j = 0; j < recs.size(); j++) {
                CompoundTag rt = recs.m_128728_(j);
                UUID u = rt.m_128403_("Uuid") ? rt.m_128342_("Uuid") : null;
                MerchantData.Cat cat = catOf(rt.m_128451_("Cat"));
                list.add(new MerchantData.Rec(u, cat, rt.m_128454_("Dead")));
            }
            MerchantData.BY_CENTER.put(center, list);
        }
        ListTag prices = tag.m_128437_("FactionPrices", 10);
        for (int i = 0; i < prices.size(); i++) {
            CompoundTag ct = prices.m_128728_(i);
            String fac = ct.m_128461_("Faction");
            CompoundTag pm = ct.m_128469_("Prices");
            Map<String, Integer> m = new HashMap<>();
            for (String key : pm.m_128431_()) m.put(key, pm.m_128451_(key));
            MerchantData.PRICES.put(fac, m);
        }
        ListTag reserves = tag.m_128437_("FactionReserves", 10);
        for (int i = 0; i < reserves.size(); i++) {
            CompoundTag ct = reserves.m_128728_(i);
            String fac = ct.m_128461_("Faction");
            CompoundTag rm = ct.m_128469_("Reserves");
            Map<String, Integer> m = new HashMap<>();
            for (String key : rm.m_128431_()) {
                int n = rm.m_128451_(key);
                if (n > 0) m.put(key, n);
            }
            // A faction whose stored reserves had no positive amount gets no map at all.
            if (!m.isEmpty()) MerchantData.RESERVES.put(fac, m);
        }
        ListTag taxes = tag.m_128437_("FactionRecruitTax", 10);
        for (int i = 0; i < taxes.size(); i++) {
            CompoundTag ct = taxes.m_128728_(i);
            String fac = ct.m_128461_("Faction");
            CompoundTag tm = ct.m_128469_("Tax");
            Map<String, Integer> m = new HashMap<>();
            for (String key : tm.m_128431_()) m.put(key, tm.m_128451_(key));
            if (!m.isEmpty()) MerchantData.RECRUIT_TAX.put(fac, m);
        }
        ListTag pending = tag.m_128437_("PendingEmeralds", 10);
        for (int i = 0; i < pending.size(); i++) {
            CompoundTag ct = pending.m_128728_(i);
            int n = ct.m_128451_("Emeralds");
            if (n > 0) MerchantData.PENDING_EMERALDS.put(ct.m_128454_("Center"), n);
        }
        return new MerchantSaveData();
    }

    /**
     * Out-of-range ordinals fall back to MIXED instead of throwing. For example, -1 and a value
     * equal to the number of Cat constants both load as MIXED.
     */
    private static MerchantData.Cat catOf(int ord) {
        MerchantData.Cat[] v = MerchantData.Cat.values();
        return (ord >= 0 && ord < v.length) ? v[ord] : MerchantData.Cat.MIXED;
    }

    public static MerchantSaveData get(ServerLevel level) {
        // The load function is used when stored data exists. The supplier runs only when none
        // does, and it resets MerchantData before returning the empty instance.
        return level.m_8895_().m_164861_(MerchantSaveData::load, () -> {
            MerchantData.reset();
            return new MerchantSaveData();
        }, DATA_NAME);
    }
}
