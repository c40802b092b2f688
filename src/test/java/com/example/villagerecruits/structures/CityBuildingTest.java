/*
 * Tests city building on a live test server. An AI village given stock gets a city plan, lays its
 * roads, and has a builder place the first plot's house block by block, paying planks from wood,
 * cobblestone from stone and every other cell in build points. Other tests cover material
 * shortages with emergency import, a builder's death and a stalled build, repairs and doorway
 * clearing, fire protection, a leader's consent in player villages, persistence across a restart,
 * and falling back to a verified structure. The helpers read the builder manager's state by the
 * village center: job for the running build, area for its BuildArea, builder for a living builder.
 * cells and missing turn a template into counts for checking costs and completion.
 */
package com.example.villagerecruits.structures;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.example.villagerecruits.TestServer;
import com.example.villagerecruits.Villages;
import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.economy.materials.ResourceFamily;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.example.villagerecruits.structures.cityplan.CityPlan;
import com.example.villagerecruits.structures.cityplan.CityPlanManager;
import com.example.villagerecruits.structures.cityplan.Plot;
import com.example.villagerecruits.structures.meta.StructureMetaStore;
import com.example.villagerecruits.structures.workers.VillageBuilderManager;
import com.talhanation.workers.entities.workarea.BuildArea;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.registries.ForgeRegistries;

/** City building: plan, roads, builders, payment, repairs, doorways, fire, consent, persistence. */
class CityBuildingTest {

    /**
     * The position at which each test creates its village; plans and jobs are then keyed by that
     * village's center.
     */
    static final BlockPos BLOCK = new BlockPos(0, 64, 12);
    /** The first plot of the plan: a small house facing south onto the east street (laid level with the recruit
     *  block, one above the grass); its door and a wall plank. */
    static final BlockPos DOOR = new BlockPos(25, 65, 5), WALL = new BlockPos(22, 65, 1);

    @AfterEach
    void restore() {
        // Resets the import, builder timing and fire settings that tests change.
        VRConfig.COMMON.EMERGENCY_IMPORT_ENABLED.set(VRConfig.COMMON.EMERGENCY_IMPORT_ENABLED.getDefault());
        VRConfig.COMMON.EMERGENCY_IMPORT_STALL_TICKS.set(VRConfig.COMMON.EMERGENCY_IMPORT_STALL_TICKS.getDefault());
        VRConfig.COMMON.BUILDER_RESPAWN_TICKS.set(VRConfig.COMMON.BUILDER_RESPAWN_TICKS.getDefault());
        VRConfig.COMMON.BUILDER_STALL_TICKS.set(VRConfig.COMMON.BUILDER_STALL_TICKS.getDefault());
        VRConfig.COMMON.FIRE_PROTECTION_ENABLED.set(VRConfig.COMMON.FIRE_PROTECTION_ENABLED.getDefault());
    }

    /** An AI village with the given wood units and build points in stock. */
    static VillageFaction village(TestServer s, int wood, int points) {
        // Builds a one-recruit AI village and overwrites its wood and build points with the given
        // amounts.
        VillageFaction f = VillageFactionManager.getFaction(
                VillageFactionManager.getFactionOfRecruit(s.level(), Villages.aiVillage(s, BLOCK, 1).get(0)));
        f.materials.put(ResourceFamily.WOOD, wood);
        f.economyPoints = points;
        return f;
    }

    static void tickUntil(TestServer s, int max, BooleanSupplier done) {
        // Checks before each 20-tick step, so it stops at most 20 ticks after the condition holds;
        // with max 300 that is at most 15 steps, and a condition still false then fails the test.
        for (int t = 0; t < max && !done.getAsBoolean(); t += 20) s.tick(20);
        assertTrue(done.getAsBoolean(), "not reached in " + max + " ticks");
    }

    static VillageBuilderManager.WorkerJob job(VillageFaction f) {
        // Null when the village at this center has no running build job.
        return VillageBuilderManager.WORKER_JOBS.get(f.center);
    }

    static BuildArea area(TestServer s, VillageFaction f) {
        // Needs a running job; the entity found by the job's buildAreaId is cast to BuildArea.
        return (BuildArea) s.level().m_8791_(job(f).buildAreaId);
    }

    static Entity builder(TestServer s, VillageFaction f) {
        // A missing entity, or one whose m_6084_ is false, counts as no builder, so a killed
        // builder reads as absent.
        Entity e = s.level().m_8791_(VillageBuilderManager.BUILDERS.get(f.center).builderId);
        return e != null && e.m_6084_() ? e : null;
    }

    /** A funded village whose first house stands, finished at once with /vrbuildfast. */
    static VillageFaction houseBuilt(TestServer s) {
        // 300 wood and 200 points are enough to pay for the first house in full.
        VillageFaction f = village(s, 300, 200);
        tickUntil(s, 300, () -> job(f) != null);
        assertTrue(s.run("/vrbuildfast").contains("completed instantly"));
        s.tick(20);
        return f;
    }

    static String block(TestServer s, BlockPos p) {
        // Returns the block name without its namespace, so results compare with names such as
        // oak_door and dirt_path.
        return ForgeRegistries.BLOCKS.getKey(s.level().m_8055_(p).m_60734_()).m_135815_();
    }

    static String at(BlockPos p) {
        // Formats a position as x y z for use in commands.
        return p.m_123341_() + " " + p.m_123342_() + " " + p.m_123343_();
    }

    static int remaining(BuildArea a) {
        // Blocks still queued for placement, single and multi-block together.
        return a.stackToPlace.size() + a.stackToPlaceMultiBlock.size();
    }

    /** Template cells: all, planks, cobblestone. */
    static int[] cells(CompoundTag nbt) {
        // Tag type 10 selects compound entries. For example, 100 cells with 40 planks and 20
        // cobblestone give {100, 40, 20}, which the tests turn into 40 wood, 20 stone and 100 - 40
        // - 20 = 40 build points.
        int[] n = new int[3];
        ListTag blocks = nbt.m_128437_("blocks", 10);
        for (int i = 0; i < blocks.size(); i++, n[0]++) {
            String b = blocks.m_128728_(i).m_128461_("block");
            if (b.endsWith("_planks")) n[1]++;
            if (b.equals("minecraft:cobblestone")) n[2]++;
        }
        return n;
    }

    /** Blocks of the plot's template not (or no longer) in place. */
    static int missing(TestServer s, Plot p) {
        // A fresh area for the plot's anchor and resolved template; the queue left after
        // setStartBuild(false) is what the tests take as the blocks not yet in place.
        BuildArea a = VillageBuilderManager.createPositionedBuildArea(s.level(), null, p.anchor, VillageBuildingManager.resolve(s.level(), p));
        a.setStartBuild(false);
        return remaining(a);
    }

    @Test
    void villagePlansRoadsAndBuildsHouseBlockByBlockFromItsStock(@TempDir Path dir) {
        try (TestServer s = new TestServer(dir.resolve("w"))) {
            VillageFaction f = village(s, 300, 200);
            tickUntil(s, 300, () -> job(f) != null);
            CityPlan plan = CityPlanManager.getByCenter(f.center);
            // The plan lays four roads around the center.
            assertEquals(4, plan.roads.size());
            Plot first = plan.plots.get(0);
            assertEquals(new BlockPos(25, 64, 2), first.anchor);
            assertEquals(first.structureKey, job(f).structureKey);
            // The street serving the first plot is built before its house.
            assertTrue(plan.roads.get(0).built, "the plot's street is laid first");
            // This point lies on the east street, level with the village block's z.
            assertEquals("dirt_path", block(s, new BlockPos(40, 64, 12)));
            int[] n = cells(job(f).cleanupNbt);
            // Each plank cell costs one wood unit, each cobblestone one stone, and each other cell
            // one build point.
            assertEquals(300 - n[1], f.materials.get(ResourceFamily.WOOD), "planks paid from the stock");
            assertEquals(VRConfig.COMMON.STARTER_STONE.get() - n[2], f.materials.get(ResourceFamily.STONE));
            assertEquals(200 - (n[0] - n[1] - n[2]), f.economyPoints, "other items in build points");

            BuildArea area = area(s, f);
            int total = remaining(area);
            // After 400 ticks the house must be partly but not fully placed.
            s.tick(400);
            int left = remaining(area);
            assertTrue(left < total && left > 0, left + " of " + total);
            assertTrue(builder(s, f).m_20183_().m_123331_(first.anchor) < 15 * 15, "the builder is at the plot");

            // Turbo mode lets the rest of the house finish within 100 ticks.
            assertTrue(s.run("/vrbuildturbo").contains("TURBO ACTIVE"));
            tickUntil(s, 100, () -> job(f) == null);
            assertEquals(0, missing(s, first));
            assertEquals("oak_door", block(s, DOOR));
            // The plot's connector road is laid once the house is done.
            assertTrue(first.roadBuilt);
            assertEquals("dirt_path", block(s, DOOR.m_7918_(0, -1, 2)), "connector road to the door");
        }
    }

    @Test
    void villageShortOfMaterialsWaitsAndImportsOnlyWhenAllowedAndStalled(@TempDir Path dir) {
        try (TestServer s = new TestServer(dir.resolve("w"))) {
            // A stall of 1000 ticks is needed before an import, longer than the 600 ticks that
            // follow.
            VRConfig.COMMON.EMERGENCY_IMPORT_STALL_TICKS.set(1000);
            VillageFaction f = village(s, 64, 500); // fewer wood units than the house has planks
            s.tick(600);
            assertNull(job(f), "not stalled long enough to import");
            // The next 600 ticks pass the stall time, but with import off nothing may be bought.
            VRConfig.COMMON.EMERGENCY_IMPORT_ENABLED.set(false);
            s.tick(600);
            assertNull(job(f), "no import when it is off");
            // Nothing was started or paid: wood and points are unchanged.
            assertFalse(CityPlanManager.getByCenter(f.center).plots.get(0).built);
            assertEquals(64, f.materials.get(ResourceFamily.WOOD));
            assertEquals(500, f.economyPoints);

            // The village has now been stalled past 1000 ticks, so switching import on lets the
            // job start.
            VRConfig.COMMON.EMERGENCY_IMPORT_ENABLED.set(true);
            tickUntil(s, 200, () -> job(f) != null);
            int[] n = cells(job(f).cleanupNbt);
            assertEquals(0, f.materials.get(ResourceFamily.WOOD));
            // All 64 units of wood are used and the planks still missing are bought in points at
            // the premium, rounded up. For example, 100 planks and a premium of 1.5 cost ceil(36 ×
            // 1.5) = 54 points, on top of the other cells.
            assertEquals(500 - (n[0] - n[1] - n[2]) - (int) Math.ceil((n[1] - 64) * VRConfig.COMMON.EMERGENCY_IMPORT_PREMIUM.get()),
                    f.economyPoints, "missing planks bought at the premium");
        }
    }

    @Test
    void deadBuilderComesBackAfterItsDelayAndAStalledBuildIsFinished(@TempDir Path dir) {
        try (TestServer s = new TestServer(dir.resolve("w"))) {
            // The builder returns only after 1000 ticks, while a build with no progress counts as
            // stalled after 40.
            VRConfig.COMMON.BUILDER_RESPAWN_TICKS.set(1000);
            VRConfig.COMMON.BUILDER_STALL_TICKS.set(40);
            VillageFaction f = village(s, 300, 200);
            tickUntil(s, 300, () -> job(f) != null);
            s.tick(100);
            Entity first = builder(s, f);
            first.m_6074_();
            // Kept to check the respawn delay further down.
            long died = s.level().m_46467_();
            BuildArea area = area(s, f);
            int left = remaining(area);
            s.tick(30);
            // With the builder dead, 30 ticks place nothing.
            assertEquals(left, remaining(area), "no builder, no progress");
            // The stall ladder places the build layer by layer, then the rest at once.
            tickUntil(s, 900, () -> job(f) == null);
            assertEquals(0, missing(s, CityPlanManager.getByCenter(f.center).plots.get(0)), "stalled build finished");
            // The build finished well before the 1000-tick respawn, so no builder is back yet.
            assertNull(builder(s, f));
            tickUntil(s, 1000, () -> builder(s, f) != null);
            assertTrue(s.level().m_46467_() - died >= 1000, "respawned after its delay");
            // The returning builder is a new entity, not the killed one.
            assertNotEquals(first.m_20148_(), builder(s, f).m_20148_());
        }
    }

    @Test
    void damagedHouseIsRepairedFromStockAndItsBlockedDoorwayCleared(@TempDir Path dir) {
        try (TestServer s = new TestServer(dir.resolve("w"))) {
            VillageFaction f = houseBuilt(s);
            Plot plot = CityPlanManager.getByCenter(f.center).plots.get(0);
            int wood = f.materials.get(ResourceFamily.WOOD);
            BlockPos front = DOOR.m_7918_(0, 0, 1);
            // Removes two wall blocks and blocks the doorway in front of the door with cobblestone
            // and dirt.
            s.run("/setblock " + at(WALL) + " air", "/setblock " + at(WALL.m_7494_()) + " air",
                    "/setblock " + at(front) + " cobblestone", "/setblock " + at(front.m_7494_()) + " dirt");
            // Only the two wall blocks count as missing; the blocked doorway does not add to the
            // count.
            assertEquals(2, missing(s, plot));
            // The doorway must be cleared to air within 200 ticks.
            tickUntil(s, 200, () -> block(s, front).equals("air") && block(s, front.m_7494_()).equals("air"));
            tickUntil(s, 1200, () -> missing(s, plot) == 0);
            // Two planks are restored, so the repair costs two wood units.
            assertEquals(wood - 2, f.materials.get(ResourceFamily.WOOD), "the repair is paid");
        }
    }

    @Test
    void fireSparesVillageBuildingsButBurnsOtherBlocks(@TempDir Path dir) {
        try (TestServer s = new TestServer(dir.resolve("w"))) {
            houseBuilt(s);
            BlockPos pile = new BlockPos(-30, 64, -20);
            // Lights a free-standing plank pile away from the village and sets a fire beside the
            // house wall.
            s.run("/setblock " + at(pile) + " oak_planks", "/setblock " + at(pile.m_7494_()) + " fire",
                    "/setblock " + at(WALL.m_7918_(-1, 0, 0)) + " fire");
            s.tick(60);
            // The protected wall survives 60 ticks of fire while the pile burns.
            assertEquals("oak_planks", block(s, WALL));
            assertNotEquals("oak_planks", block(s, pile));
            VRConfig.COMMON.FIRE_PROTECTION_ENABLED.set(false);
            s.tick(60);
            // With protection off, the same fire also burns the wall.
            assertNotEquals("oak_planks", block(s, WALL), "unprotected when the protection is off");
        }
    }

    @Test
    void playerVillageBuildsOnlyWithItsLeadersConsent(@TempDir Path dir) {
        try (TestServer s = new TestServer(dir.resolve("w"))) {
            VillageFaction f = Villages.playerVillage(s, "kingdom", BLOCK, 1);
            // Points are available, so only the missing consent stops building.
            s.run("/give_points economy 200");
            s.tick(300);
            assertNull(CityPlanManager.getByCenter(f.center), "no consent, no plan");
            assertNull(job(f));
            // Without consent no builder is spawned either.
            assertFalse(s.run("list 64").contains("Village Builder"), "nor a builder");
            assertTrue(s.run("/vrbuildconsent true").contains("now ON"));
            // With consent on but no materials, the leader is told what is missing.
            assertTrue(s.run("tick 200").contains("waiting on materials"), "the leader hears what is missing");
            f.materials.put(ResourceFamily.WOOD, 300);
            f.materials.put(ResourceFamily.STONE, 100);
            tickUntil(s, 200, () -> job(f) != null);
            assertTrue(s.run("list 64").contains("Village Builder"));
        }
    }

    @Test
    void aPlayerFactionsSecondVillageGetsItsPlanAndBuilderWithConsentThere(@TempDir Path dir) {
        try (TestServer s = new TestServer(dir.resolve("w"))) {
            Villages.playerVillage(s, "kingdom", BLOCK, 1);
            // The player claims a second area far from the first village.
            s.run("move 400 64 400", "/recruits claim");
            Villages.aiVillage(s, new BlockPos(400, 64, 400), 1);
            // The second village reports city building off until consent is given there.
            assertTrue(s.run("/village_evolution").contains("no city plan (city building off)"));
            assertTrue(s.run("/vrbuildconsent true").contains("now ON"));
            assertTrue(s.run("/village_evolution").contains("plots built, 0 connector roads laid (city building on)"));
            // With consent, a builder appears for this village within 300 ticks.
            tickUntil(s, 300, () -> s.run("list 64").contains("Village Builder"));
        }
    }

    @Test
    void buildAndPlanSurviveStopAndRestart(@TempDir Path dir) {
        // These values are read on the first server and checked after the restart.
        Path world = dir.resolve("w");
        String id;
        UUID areaId;
        int left;
        try (TestServer s = new TestServer(world)) {
            VillageFaction f = village(s, 300, 200);
            tickUntil(s, 300, () -> job(f) != null);
            s.tick(200);
            id = f.id;
            areaId = job(f).buildAreaId;
            left = remaining(area(s, f));
        }
        try (TestServer s = new TestServer(world)) {
            VillageFaction f = VillageFactionManager.getFaction(id);
            CityPlan plan = CityPlanManager.getByCenter(f.center);
            // The built flags of the first plot and road survive the restart.
            assertTrue(plan.plots.get(0).built && plan.roads.get(0).built);
            assertEquals(areaId, job(f).buildAreaId);
            s.tick(1);
            // One tick after loading, the queue length matches what it was before the stop.
            assertEquals(left, remaining(area(s, f)));
            s.run("/vrbuildturbo");
            tickUntil(s, 600, () -> job(f) == null);
            // After the restart the same build can still be driven to completion.
            assertEquals(0, missing(s, plan.plots.get(0)));
        }
    }

    @Test
    void builtInStructuresAreVerifiedAndAnUnknownPlannedOneFallsBackToThem(@TempDir Path dir) {
        try (TestServer s = new TestServer(dir.resolve("w"))) {
            String out = s.run("/vrverifycheck");
            assertTrue(out.contains("vr_worker:workshop (workstation): verified"), out);
            // The check also reports that every house and workstation can be used as a fallback.
            assertTrue(out.contains("Every house and workstation can serve as a build fallback."), out);

            VillageFaction f = village(s, 300, 200);
            Plot p = CityPlanManager.ensurePlan(s.level(), f, f.center).plots.get(0);
            // A key for a structure that does not exist; the job must switch to a verified
            // structure and write its key back into the plot.
            p.structureKey = "vr_worker:gone";
            tickUntil(s, 300, () -> job(f) != null);
            assertTrue(StructureMetaStore.isVerified(job(f).structureKey));
            assertEquals(job(f).structureKey, p.structureKey);
        }
    }
}
