/*
 * Runs bread deliveries for farm workers. serve, called per worked site, picks at most one adult
 * villager near the village centre each round. It records a Delivery in ACTIVE keyed by the farmer
 * and makes sure the farmer has a DeliverGoal. The goal walks the farmer to that villager and, on
 * arrival, moves bread from the village's grain stock into the villager's inventory. ACTIVE is the
 * only link between serve and the goal: the goal runs while the farmer has an entry, and serve
 * starts nothing new for that farmer until the entry is gone.
 */
package com.example.villagerecruits.structures.production;

import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.economy.materials.VillageEquipmentStock;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.talhanation.workers.entities.AbstractWorkerEntity;
import com.talhanation.workers.entities.FarmerEntity;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.WrappedGoal;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;

/**
 * With FARMER_FOOD_ENABLED villagers get no automatic food: a farm's farmer carries bread, paid from
 * the village's grain stock, to the adult villager with the least bread, one villager per round.
 */
public final class FarmerBreadDelivery {

    private FarmerBreadDelivery() {
    }

    private static final String GRAIN = "food_grain";
    /** Villagers holding less bread than this are served; a visit hands over up to this much. */
    private static final int BREAD_WANTED = 12;
    /**
     * Rounds are timed per farm anchor, 200 ticks apart.
     */
    private static final int ROUND_TICKS = 200;
    /**
     * A delivery not finished within 600 ticks is dropped, and the farmer can get a new one on a
     * later round.
     */
    private static final int TIMEOUT_TICKS = 600;
    private static final double VILLAGE_RADIUS = 48.0;
    /**
     * This is a squared distance, so the hand-over happens within 3 blocks.
     */
    private static final double REACH_SQ = 9.0;

    private record Delivery(ServerLevel level, Villager villager, String factionId, long since) {}

    /** Running deliveries by farmer. */
    private static final Map<UUID, Delivery> ACTIVE = new HashMap<>();
    /** Game time of each farm's next round, by anchor. */
    private static final Map<BlockPos, Long> NEXT_ROUND = new HashMap<>();

    public static void reset() {
        ACTIVE.clear();
        NEXT_ROUND.clear();
    }

    public static boolean isDelivering(UUID workerId) {
        return ACTIVE.containsKey(workerId);
    }

    /** Called every production tick per worked site: drops stale deliveries and starts new rounds. */
    public static void serve(ServerLevel level, VillageProductionManager.Site site, AbstractWorkerEntity worker, long now) {
        UUID id = worker.m_20148_();
        if (site.subtype != ProductionSubtype.FARM || !(worker instanceof FarmerEntity)
                || !VRConfig.COMMON.FARMER_FOOD_ENABLED.get()) {
            // Dropping the entry when the site, worker or setting no longer fits makes this
            // farmer's DeliverGoal go idle.
            ACTIVE.remove(id);
            return;
        }
        Delivery d = ACTIVE.get(id);
        if (d != null) {
            // While a delivery runs, serve does nothing else for this farmer. A timed-out
            // delivery, or one whose villager died or was removed, is dropped without giving
            // bread.
            if (now - d.since > TIMEOUT_TICKS || !d.villager.m_6084_() || d.villager.m_213877_()) ACTIVE.remove(id);
            return;
        }
        // An anchor with no entry defaults to 0, so its first round starts at once.
        if (now < NEXT_ROUND.getOrDefault(site.anchor, 0L) || !VillageProductionManager.isVillageCenterLoaded(level, site)) {
            return;
        }
        // The next round is booked before the stock check, so an empty grain stock is checked
        // again only after a full round, not every tick.
        NEXT_ROUND.put(site.anchor, now + ROUND_TICKS);
        VillageFaction faction = VillageFactionManager.getFaction(site.factionId);
        if (VillageEquipmentStock.spendable(faction, GRAIN) <= 0) return;
        Villager neediest = null;
        // Starting least at BREAD_WANTED means only villagers holding fewer than 12 bread count.
        // The strict comparison keeps the first found among equals, e.g. counts 12, 4, 4 pick the
        // second villager.
        int least = BREAD_WANTED;
        for (Villager v : level.m_6443_(Villager.class, new AABB(site.center).m_82400_(VILLAGE_RADIUS),
                v -> v.m_6084_() && !v.m_6162_())) {
            int bread = bread(v.m_35311_());
            if (bread < least) {
                least = bread;
                neediest = v;
            }
        }
        if (neediest == null) return;
        ACTIVE.put(id, new Delivery(level, neediest, faction.id, now));
        // The goal is added once per farmer and reused for later deliveries, which it finds
        // through ACTIVE.
        for (WrappedGoal g : worker.f_21345_.m_148105_()) if (g.m_26015_() instanceof DeliverGoal) return;
        worker.f_21345_.m_25352_(1, new DeliverGoal(worker));
    }

    private static int bread(SimpleContainer inv) {
        int n = 0;
        // Counts bread across all slots of the villager's inventory.
        for (int i = 0; i < inv.m_6643_(); i++) if (inv.m_8020_(i).m_150930_(Items.f_42406_)) n += inv.m_8020_(i).m_41613_();
        return n;
    }

    /** Walks the farmer to the villager and hands over the bread; idle while it has no delivery. */
    private static final class DeliverGoal extends Goal {
        private final AbstractWorkerEntity farmer;

        DeliverGoal(AbstractWorkerEntity farmer) {
            this.farmer = farmer;
            m_7021_(EnumSet.of(Goal.Flag.MOVE));
        }

        @Override
        public boolean m_8036_() {
            // Active only while this farmer has an entry, so a removed or timed-out delivery ends
            // the goal.
            return farmer.m_6084_() && ACTIVE.containsKey(farmer.m_20148_());
        }

        @Override
        public void m_8037_() {
            Delivery d = ACTIVE.get(farmer.m_20148_());
            if (d == null) return;
            Villager v = d.villager;
            if (farmer.m_20280_(v) > REACH_SQ) {
                // Repaths when navigation has finished or every 20 ticks, so a villager who moves
                // is followed.
                if (farmer.m_21573_().m_26571_() || farmer.f_19797_ % 20 == 0) {
                    farmer.m_21573_().m_26519_(v.m_20185_(), v.m_20186_(), v.m_20189_(), 1.0);
                }
                return;
            }
            // The entry is removed before anything is handed over, so each delivery pays out at
            // most once, even when it gives nothing.
            ACTIVE.remove(farmer.m_20148_());
            VillageFaction f = VillageFactionManager.getFaction(d.factionId);
            // Tops the villager up to 12 within the stock: a villager holding 5 bread, with 4
            // grain in stock, gets min(7, 4) = 4.
            int want = Math.min(BREAD_WANTED - bread(v.m_35311_()), VillageEquipmentStock.spendable(f, GRAIN));
            // take returns how much it actually gave, and only that much bread is created.
            int given = want > 0 ? VillageEquipmentStock.take(d.level, f, GRAIN, want) : 0;
            if (given <= 0) return;
            ItemStack left = v.m_35311_().m_19173_(new ItemStack(Items.f_42406_, given));
            if (!left.m_41619_()) VillageEquipmentStock.add(d.level, f, GRAIN, left.m_41613_()); // no room: back to stock
        }

        @Override
        public void m_8041_() {
            // Stops navigation so the farmer does not keep walking toward the villager once the
            // goal ends.
            farmer.m_21573_().m_26573_();
        }
    }
}
