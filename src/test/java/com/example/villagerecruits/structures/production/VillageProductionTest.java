/*
 * Tests production sites that the city plan builds from ProductionStructures: each site's worker,
 * its deposit chest, the stock its yield adds to, and its animal pens. productionVillage changes
 * config so that a well-stocked AI village builds until a site of each ProductionSubtype stands,
 * then brings building costs back. Further tests check that pens are refilled, strays brought back
 * and crowds culled to the hard cap, and that a dead worker is replaced. They also check that a
 * worker rests while its material is at the stock cap. restore resets every config value
 * productionVillage or the tests change.
 */
package com.example.villagerecruits.structures.production;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.example.villagerecruits.TestServer;
import com.example.villagerecruits.Villages;
import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.economy.materials.ResourceFamily;
import com.example.villagerecruits.economy.materials.VillageMaterialStock;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.example.villagerecruits.structures.production.VillageProductionManager.Site;
import com.talhanation.workers.entities.*;

import net.minecraft.core.BlockPos;
import net.minecraft.world.Container;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.entity.animal.Sheep;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.common.ForgeConfigSpec;

/** Production: sites built from ProductionStructures by the city plan, their workers, yield and pens. */
class VillageProductionTest {

    static final BlockPos BLOCK = new BlockPos(0, 64, 12);

    @AfterEach
    void restore() {
        // The list holds config values of different types, so each goes through reset.
        for (ForgeConfigSpec.ConfigValue<?> v : List.of(VRConfig.COMMON.CONSTRUCTION_ENABLED, VRConfig.COMMON.MAX_MATERIAL_STOCK,
                VRConfig.COMMON.FAMILY_UNIT_MONEY_VALUE, VRConfig.COMMON.WORKER_DEPOSIT_THRESHOLD,
                VRConfig.COMMON.CONVERSION_INTERVAL_TICKS, VRConfig.COMMON.BUILDER_RESPAWN_TICKS)) reset(v);
    }

    /**
     * The type parameter lets set accept getDefault; through the wildcard type of the list the
     * same call would not compile.
     */
    static <T> void reset(ForgeConfigSpec.ConfigValue<T> v) {
        v.set(v.getDefault());
    }

    static void tickUntil(TestServer s, int max, BooleanSupplier done) {
        // Same stepping as in the other tests: checks before each 20-tick step and fails if the
        // condition is still false when max is used up.
        for (int t = 0; t < max && !done.getAsBoolean(); t += 20) s.tick(20);
        assertTrue(done.getAsBoolean(), "not reached in " + max + " ticks");
    }

    /** A well-stocked AI village that builds its plan without builders, free of build points, until every kind of
     *  production site stands; then building points are charged again (it has none, so it stops). Workers deposit
     *  every item and site chests are emptied into the stock at once. */
    static VillageFaction productionVillage(TestServer s) {
        // With deposits at every single item and conversion each tick, yield reaches the stock
        // quickly enough to measure.
        VRConfig.COMMON.CONSTRUCTION_ENABLED.set(false);
        VRConfig.COMMON.FAMILY_UNIT_MONEY_VALUE.set(0.0);
        VRConfig.COMMON.MAX_MATERIAL_STOCK.set(5000);
        VRConfig.COMMON.WORKER_DEPOSIT_THRESHOLD.set(1);
        VRConfig.COMMON.CONVERSION_INTERVAL_TICKS.set(1);
        VillageFaction f = VillageFactionManager.getFaction(
                VillageFactionManager.getFactionOfRecruit(s.level(), Villages.aiVillage(s, BLOCK, 1).get(0)));
        f.materials.put(ResourceFamily.WOOD, 2000);
        f.materials.put(ResourceFamily.STONE, 2000);
        // Waits up to 3000 ticks for as many sites as there are subtypes.
        tickUntil(s, 3000, () -> VillageProductionManager.sitesOf(f.id).size() == ProductionSubtype.values().length);
        reset(VRConfig.COMMON.FAMILY_UNIT_MONEY_VALUE);
        s.tick(20);
        return f;
    }

    static Site site(VillageFaction f, ProductionSubtype sub) {
        // Throws if the village has no site of that subtype.
        return VillageProductionManager.sitesOf(f.id).stream().filter(x -> x.subtype == sub).findFirst().orElseThrow();
    }

    static AbstractWorkerEntity worker(TestServer s, Site site) {
        // Null when the site has no worker id, the entity is not a worker, or its m_6084_ is
        // false.
        return site.workerId != null && s.level().m_8791_(site.workerId) instanceof AbstractWorkerEntity w && w.m_6084_() ? w : null;
    }

    static AABB pen(Site site) {
        // The box used both to count a pen's animals and to test whether a strayed one is back.
        return new AABB(site.anchor).m_82377_(4, 3, 4);
    }

    @Test
    void productionSitesAreBuiltStaffedAndFillTheStock(@TempDir Path dir) {
        try (TestServer s = new TestServer(dir.resolve("w"))) {
            VillageFaction f = productionVillage(s);
            // The worker class expected at each site; the forge is left out because it has no
            // worker.
            Map<ProductionSubtype, Class<?>> staff = Map.of(ProductionSubtype.LUMBER, LumberjackEntity.class,
                    ProductionSubtype.MINE, MinerEntity.class, ProductionSubtype.FARM, FarmerEntity.class,
                    ProductionSubtype.COW, AnimalFarmerEntity.class, ProductionSubtype.WOOL, AnimalFarmerEntity.class);
            for (ProductionSubtype sub : ProductionSubtype.values()) {
                Site site = site(f, sub);
                AbstractWorkerEntity w = worker(s, site);
                if (sub == ProductionSubtype.FORGE) {
                    assertNull(w, "a forge has no worker");
                } else {
                    assertTrue(staff.get(sub).isInstance(w), sub + " staffed by " + w);
                    assertEquals(f.id, w.m_5647_().m_5758_());
                }
            }
            // One deposit chest per production site.
            List<BlockPos> chests = VillageProductionManager.depositChestsOf(f.center);
            assertEquals(ProductionSubtype.values().length, chests.size());
            for (BlockPos p : chests) assertTrue(s.level().m_7702_(p) instanceof Container, "the blueprint's chest at " + p);

            // Baselines taken before waiting; each of wood, stone and wool must then rise and some
            // meat must be counted.
            int wood = VillageMaterialStock.get(f, ResourceFamily.WOOD), stone = VillageMaterialStock.get(f, ResourceFamily.STONE);
            int wool = VillageMaterialStock.get(f, ResourceFamily.WOOL);
            tickUntil(s, 1500, () -> VillageMaterialStock.get(f, ResourceFamily.WOOD) > wood
                    && VillageMaterialStock.get(f, ResourceFamily.STONE) > stone
                    && VillageMaterialStock.get(f, ResourceFamily.WOOL) > wool && f.oreCounts.getOrDefault("food_meat", 0) > 0);
        }
    }

    @Test
    void pensKeepTheirAnimalsWithinCapsAndWorkersAreReplacedAndRest(@TempDir Path dir) {
        try (TestServer s = new TestServer(dir.resolve("w"))) {
            VillageFaction f = productionVillage(s);
            Site sheepPen = site(f, ProductionSubtype.WOOL);
            int want = VRConfig.COMMON.SHEEP_PER_PEN.get();
            // Empties the sheep pen; within 20 ticks it must hold at least SHEEP_PER_PEN sheep
            // again, all marked as penned.
            s.level().m_45976_(Sheep.class, pen(sheepPen)).forEach(Sheep::m_146870_);
            s.tick(20);
            List<Sheep> sheep = s.level().m_45976_(Sheep.class, pen(sheepPen));
            assertTrue(sheep.size() >= want, "topped up: " + sheep.size());
            assertTrue(sheep.stream().allMatch(VillageProductionManager::isPennedAnimal));
            // Integer division: with 5 cows per pen, at least 2 must be there.
            assertTrue(s.level().m_45976_(Cow.class, pen(site(f, ProductionSubtype.COW))).size()
                    >= VRConfig.COMMON.COWS_PER_PEN.get() / 2);

            Sheep stray = sheep.get(0);
            // 12 blocks in x puts the sheep well outside the pen box.
            stray.m_6021_(stray.m_20185_() + 12, stray.m_20186_(), stray.m_20189_());
            s.tick(20);
            assertTrue(pen(sheepPen).m_82390_(stray.m_20182_()), "a strayed pen sheep is brought back");
            BlockPos a = sheepPen.anchor;
            // Thirty extra sheep overfill the pen for the cull check.
            for (int i = 0; i < 30; i++) s.run("/summon minecraft:sheep " + a.m_123341_() + " " + (a.m_123342_() + 1) + " " + a.m_123343_());
            s.tick(40);
            // The cap is the larger of the pen's target and the hard cap; with a target of 6 and a
            // hard cap of 20, at most 20 sheep may remain.
            int cap = Math.max(want, VRConfig.COMMON.ANIMAL_HARD_CAP.get());
            assertTrue(s.level().m_45976_(Sheep.class, pen(sheepPen)).size() <= cap, "culled to the hard cap");

            Site lumber = site(f, ProductionSubtype.LUMBER);
            AbstractWorkerEntity old = worker(s, lumber);
            // A short delay lets the replacement appear within 200 ticks.
            VRConfig.COMMON.BUILDER_RESPAWN_TICKS.set(40);
            old.m_6074_();
            tickUntil(s, 200, () -> worker(s, lumber) != null);
            // The site's worker id now points to a different entity.
            assertNotEquals(old.m_20148_(), lumber.workerId, "a new lumberjack replaces the dead one");

            // Filling wood to the cap makes the lumberjack rest; emptying it sends the worker back
            // to work.
            f.materials.put(ResourceFamily.WOOD, VillageMaterialStock.capFor(s.level(), f));
            s.tick(40);
            assertTrue(worker(s, lumber).getShouldRest(), "the lumberjack rests while wood is at the cap");
            f.materials.put(ResourceFamily.WOOD, 0);
            s.tick(40);
            assertFalse(worker(s, lumber).getShouldRest());
        }
    }
}
