package com.example.villagerecruits.economy.materials;

import com.example.villagerecruits.claim.VillageClaimIntegration;
import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.data.VillageFactionSaveData;
import com.example.villagerecruits.economy.merchant.MerchantResources;
import com.example.villagerecruits.economy.merchant.MerchantResources.Res;
import com.example.villagerecruits.economy.merchant.MerchantTradeEngine;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.example.villagerecruits.structures.production.ProductionYields;
import com.example.villagerecruits.structures.production.VillageProductionManager;
import com.example.villagerecruits.structures.workers.PlayerBuildConsent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraftforge.registries.ForgeRegistries;

/** Stocks as chest items (AI villages: claim chests near the centre; player villages: storage chests); ledger = chests + pending - debt. */
public final class VillagePhysicalStock {

    private VillagePhysicalStock() {
    }

    /** Reach of the chest scan around an AI village centre. */
    private static final int RADIUS = 48;
    /** Counted resources: the build families, then the weapon commodities. */
    private static final List<Res> KEYS = MerchantResources.all();
    /** Units per key last seen in each chest. */
    private static final Map<Container, int[]> SEEN = new WeakHashMap<>();
    /** The container last found at each registered storage chest, so one that is gone can be booked out. */
    private static final Map<Long, Container> STORAGE = new HashMap<>();
    /** Undelivered ore credits by faction and key (family pending lives on the faction). */
    private static final Map<String, Map<String, Integer>> ORE_PENDING = new HashMap<>();
    /** Uncovered debits by faction and key (family name or ore key). */
    private static final Map<String, Map<String, Integer>> DEBT = new HashMap<>();

    /** The chests of one village centre. */
    public static final class ChestScan {
        /** Chests holding the village stock. */
        public final List<Container> chests = new ArrayList<>();
        /** Its registered storage chests. */
        public final List<Container> designatedChests = new ArrayList<>();
        /** Player village: production output is just moved into its storage, the chest count books it. */
        public boolean productionFallback;
    }

    public static boolean enabled() {
        return VRConfig.COMMON.MATERIALS_ENABLED.get();
    }

    public static void reset() {
        SEEN.clear();
        STORAGE.clear();
        ORE_PENDING.clear();
        DEBT.clear();
    }

    // ---- ledger ----

    public static int pendingGet(VillageFaction f, ResourceFamily fam) {
        // A negative stored value reads as 0.
        return Math.max(0, f.pendingMaterials.getOrDefault(fam, 0));
    }

    public static void pendingAdd(VillageFaction f, ResourceFamily fam, int delta) {
        // A result of 0 or below removes the entry, so pending never stores zero or a negative.
        int v = pendingGet(f, fam) + delta;
        if (v > 0) f.pendingMaterials.put(fam, v);
        else f.pendingMaterials.remove(fam);
    }

    public static void debtAdd(VillageFaction f, ResourceFamily fam, int units) {
        bump(DEBT, f, fam.name(), units);
    }

    public static int pendingOreGet(VillageFaction f, String key) {
        return ORE_PENDING.getOrDefault(f.id, Map.of()).getOrDefault(key, 0);
    }

    public static void pendingOreAdd(VillageFaction f, String key, int delta) {
        bump(ORE_PENDING, f, key, delta);
    }

    public static void oreDebtAdd(VillageFaction f, String key, int units) {
        bump(DEBT, f, key, units);
    }

    /**
     * Entries stay positive, and a result of 0 or below drops the key. Paying more than is owed
     * therefore leaves no credit.
     */
    private static void bump(Map<String, Map<String, Integer>> book, VillageFaction f, String key, int delta) {
        Map<String, Integer> m = book.computeIfAbsent(f.id, k -> new HashMap<>());
        int v = m.getOrDefault(key, 0) + delta;
        if (v > 0) m.put(key, v);
        else m.remove(key);
    }

    /** Removes family units from the faction's chests; may over-remove by part of one item. */
    public static int removeUnits(ServerLevel level, VillageFaction f, ResourceFamily fam, int units) {
        return remove(level, f, stockChests(level, f), fam.name(), units);
    }

    public static int removeOreUnits(ServerLevel level, VillageFaction f, String key, int units) {
        return remove(level, f, stockChests(level, f), key, units);
    }

    // ---- chests ----

    public static ChestScan chestsOf(ServerLevel level, BlockPos center) {
        String owner = VillageClaimIntegration.getFactionIdAtClaimCenter(level, center);
        // A null owner is treated as a player village: only its storage chests count. This also
        // keeps the chunk scan from ever seeing a null owner.
        return scan(level, center, owner == null || PlayerBuildConsent.isPlayerFaction(owner), owner);
    }

    private static ChestScan scan(ServerLevel level, BlockPos center, boolean player, String owner) {
        ChestScan s = new ChestScan();
        s.productionFallback = player;
        // A copy is iterated because chests that are gone get unregistered inside the loop.
        for (long p : new ArrayList<>(PlayerStorageChest.chestsOf(VillageFaction.centerKey(center)))) {
            BlockPos pos = BlockPos.m_122022_(p);
            // Chests in unloaded positions are skipped: they are neither counted nor written off.
            if (!level.m_46749_(pos)) continue;
            if (level.m_7702_(pos) instanceof Container c) {
                STORAGE.put(p, c);
                s.designatedChests.add(c);
            } else {
                lost(level, owner, STORAGE.remove(p));
                PlayerStorageChest.remove(level, p);
            }
        }
        s.chests.addAll(s.designatedChests);
        if (player) return s;
        // RADIUS 48 >> 4 = 3 chunks, giving a 7x7 chunk square around the centre's chunk.
        int cx = center.m_123341_() >> 4, cz = center.m_123343_() >> 4, r = RADIUS >> 4;
        for (int x = cx - r; x <= cx + r; x++) {
            for (int z = cz - r; z <= cz + r; z++) {
                // Only chunks that m_7232_ accepts and whose middle lies in the same owner's claim
                // are scanned. Chests inside production footprints and chests already listed are
                // skipped.
                if (!level.m_7232_(x, z) || !owner.equals(VillageClaimIntegration
                        .getFactionIdAtClaimCenter(level, new BlockPos(x * 16 + 8, 64, z * 16 + 8)))) continue;
                level.m_6325_(x, z).m_62954_().forEach((pos, be) -> {
                    if (be instanceof Container c && level.m_8055_(pos).m_60734_() instanceof ChestBlock
                            && !s.chests.contains(c) && !VillageProductionManager.isInsideProductionFootprint(pos)) {
                        s.chests.add(c);
                    }
                });
            }
        }
        return s;
    }

    /** A storage chest that is gone: what it last held is no longer in the owner's stock. */
    private static void lost(ServerLevel level, String owner, Container gone) {
        // Nothing is written off without both the last container and a known owner faction.
        VillageFaction f = owner == null ? null : VillageFactionManager.getFaction(owner);
        if (gone == null || f == null) return;
        gone.m_6211_(); // its items went with the block
        // Observing the emptied container books its whole last content as a loss; its baseline is
        // then dropped.
        observe(level, f, gone);
        SEEN.remove(gone);
    }

    /** Stock chests of every loaded centre of the faction. */
    private static List<Container> stockChests(ServerLevel level, VillageFaction f) {
        List<Container> out = new ArrayList<>();
        if (level == null) return out;
        // Scans every centre; a chest reached from two centres is listed once.
        boolean player = PlayerBuildConsent.isPlayerFaction(f.id);
        for (BlockPos center : VillageFactionManager.getAllCentersOfFaction(f)) {
            for (Container c : scan(level, center, player, f.id).chests) if (!out.contains(c)) out.add(c);
        }
        return out;
    }

    /** Moves items into the targets without booking them now; the next chest count does. */
    public static int moveIntoNoLedger(Collection<Container> targets, Container source, Item item, int count) {
        int moved = 0;
        for (Container c : targets) {
            if (c == source || moved >= count) continue;
            // A new chest gets its baseline before the insert, so the next observe books the items
            // as a gain. A chest already seen keeps its old baseline.
            SEEN.computeIfAbsent(c, VillagePhysicalStock::count);
            moved += put(c, item, count - moved);
        }
        return moved;
    }

    /** Inserts items the caller books itself (addPhysical). */
    public static int insertItems(ServerLevel level, VillageFaction f, Collection<Container> targets, Item item, int maxItems) {
        int moved = 0;
        for (Container c : targets) {
            if (moved >= maxItems) break;
            // The baseline is brought up to date before the insert and reset after it, so inserted
            // items are never booked here; the caller books them.
            observe(level, f, c);
            int n = put(c, item, maxItems - moved);
            if (n > 0) SEEN.put(c, count(c));
            moved += n;
        }
        return moved;
    }

    /** A just registered chest: everything in it counts as new stock. */
    static void countFromZero(Container c) {
        // An all-zero baseline means the next observe books the chest's whole content as a gain.
        SEEN.put(c, new int[KEYS.size()]);
    }

    // ---- sync ----

    public static void tick(ServerLevel level) {
        if (!enabled()) return;
        for (VillageFaction f : VillageFactionManager.getAllFactions()) {
            if (f.id == null) continue;
            List<Container> chests = stockChests(level, f);
            if (chests.isEmpty()) continue;
            // Player changes are booked first, so debt and pending act on up-to-date counts.
            for (Container c : chests) observe(level, f, c);
            // Goods that turned up pay the debt first.
            for (Map.Entry<String, Integer> e : new ArrayList<>(DEBT.getOrDefault(f.id, Map.of()).entrySet())) {
                // Removal can overshoot by part of an item. With a debt of 3 and 4 removed, 3 is
                // paid and 1 goes back to pending.
                int removed = remove(level, f, chests, e.getKey(), e.getValue());
                int paid = Math.min(removed, e.getValue());
                bump(DEBT, f, e.getKey(), -paid);
                if (removed > paid) addPending(f, e.getKey(), removed - paid);
            }
            // Then pending credits are delivered as items.
            for (ResourceFamily fam : ResourceFamily.values()) {
                // Only whole items are delivered; the remainder stays pending.
                pendingAdd(f, fam, -deliver(level, f, chests, fam.name(), pendingGet(f, fam)));
            }
            // Ore credits wait undelivered while equipment materials are off.
            if (oresTracked()) {
                for (Map.Entry<String, Integer> e : new ArrayList<>(ORE_PENDING.getOrDefault(f.id, Map.of()).entrySet())) {
                    bump(ORE_PENDING, f, e.getKey(), -deliver(level, f, chests, e.getKey(), e.getValue()));
                }
            }
        }
    }

    private static boolean oresTracked() {
        return VRConfig.COMMON.EQUIPMENT_MATERIALS_ENABLED.get();
    }

    private static void addPending(VillageFaction f, String key, int units) {
        Res res = MerchantResources.byKey(key);
        // Build keys return to family pending; every other key returns to ore pending.
        if (res != null && res.isBuild()) pendingAdd(f, res.family, units);
        else bump(ORE_PENDING, f, key, units);
    }

    /** Books the change of a chest since it was last seen into the faction's ledger. */
    private static void observe(ServerLevel level, VillageFaction f, Container c) {
        int[] now = count(c);
        int[] before = SEEN.put(c, now);
        // A first sighting only records a baseline; that content is never booked.
        if (before == null) return;
        boolean changed = false;
        for (int i = 0; i < now.length; i++) {
            int delta = now[i] - before[i];
            if (delta == 0) continue;
            Res res = KEYS.get(i);
            if (res.isBuild()) {
                // Family totals never go below 0.
                f.materials.put(res.family, Math.max(0, f.materials.getOrDefault(res.family, 0) + delta));
            } else if (!oresTracked()) {
                continue;
            } else if (delta > 0) {
                f.oreCounts.merge(res.key, delta, Integer::sum);
            } else {
                // A loss comes off the ingot key, then its raw-ore key.
                for (String k : MerchantResources.stockKeys(res)) {
                    // Each key gives at most what it holds. A loss of 5 against 3 ingot and 1 raw
                    // takes 3, then 1, and leaves 1 unbooked.
                    int take = Math.min(-delta, Math.max(0, f.oreCounts.getOrDefault(k, 0)));
                    f.oreCounts.merge(k, -take, Integer::sum);
                    delta += take;
                }
            }
            changed = true;
        }
        // Save data is flagged only when something was booked.
        if (changed) VillageFactionSaveData.get(level).m_77762_();
    }

    private static int[] count(Container c) {
        int[] out = new int[KEYS.size()];
        for (int i = 0; i < out.length; i++) out[i] = MerchantResources.countUnits(c, KEYS.get(i));
        return out;
    }

    /** Removes units of a key from the chests (not booked: the caller's ledger already moved). */
    private static int remove(ServerLevel level, VillageFaction f, List<Container> chests, String key, int units) {
        Res res = MerchantResources.byKey(key);
        int removed = 0;
        for (Container c : chests) {
            if (removed >= units) break;
            observe(level, f, c);
            // Keys MerchantResources knows go through it; any other key is treated as an item
            // registry id.
            int n = res != null ? MerchantResources.removeUnits(c, res, units - removed) : removeById(c, key, units - removed);
            // The baseline is reset so the removal is not booked again as a loss.
            if (n > 0) SEEN.put(c, count(c));
            removed += n;
        }
        return removed;
    }

    /** Removes items whose registry id is the key (raw-ore keys). */
    private static int removeById(Container c, String key, int units) {
        int removed = 0;
        for (int i = 0; i < c.m_6643_() && removed < units; i++) {
            ItemStack s = c.m_8020_(i);
            if (s.m_41619_() || !key.equals(ProductionYields.itemId(s))) continue;
            int take = Math.min(s.m_41613_(), units - removed);
            s.m_41774_(take);
            if (s.m_41619_()) c.m_6836_(i, ItemStack.f_41583_);
            removed += take;
        }
        if (removed > 0) c.m_6596_();
        return removed;
    }

    /** Delivers up to {@code units} of a key as items; returns the units delivered. */
    private static int deliver(ServerLevel level, VillageFaction f, List<Container> chests, String key, int units) {
        if (units <= 0) return 0;
        Res res = MerchantResources.byKey(key);
        Item item = res != null ? MerchantTradeEngine.withdrawalItem(res)
                : ForgeRegistries.ITEMS.getValue(new ResourceLocation(key));
        if (item == null) return 0;
        // Units per item. At 4 per item, 10 pending units become 2 items, so 8 are reported
        // delivered and 2 stay pending. Raw keys count 1 per item.
        int per = res != null ? MerchantResources.unitsOf(new ItemStack(item), res) : 1;
        // With no item, or an item worth no units, nothing is delivered and the credit waits.
        if (per <= 0) return 0;
        return insertItems(level, f, chests, item, units / per) * per;
    }

    /** Puts up to {@code max} items into a container, topping up stacks first; returns how many went in. */
    static int put(Container c, Item item, int max) {
        ItemStack plain = item.m_7968_();
        int moved = 0;
        // The first pass tops up matching stacks and the second fills empty slots, so partial
        // stacks fill before new ones start.
        for (int pass = 0; pass < 2 && moved < max; pass++) {
            for (int i = 0; i < c.m_6643_() && moved < max; i++) {
                ItemStack s = c.m_8020_(i);
                if (pass == 0 && ItemStack.m_150942_(s, plain)) {
                    // Clamped at 0 for stacks already at or above their limit.
                    int n = Math.max(0, Math.min(max - moved, s.m_41741_() - s.m_41613_()));
                    s.m_41769_(n);
                    moved += n;
                } else if (pass == 1 && s.m_41619_()) {
                    ItemStack fresh = new ItemStack(item, Math.min(max - moved, plain.m_41741_()));
                    c.m_6836_(i, fresh);
                    moved += fresh.m_41613_();
                }
            }
        }
        if (moved > 0) c.m_6596_();
        return moved;
    }
}
