/*
 * Tests how village soldiers behave on a test server. Road squads formed on the rebuild tick walk
 * out along the starting cross and kill intruders, and a bowman fights from a stand-off distance.
 * Soldiers stuck underground or in water are brought back to the centre unless they have fought
 * recently. A recruit bought by the player loses its village goals, group and faction id, while
 * the other recruits keep or regain theirs. The stuck timeouts are shared config and are reset
 * after each test.
 */
package com.example.villagerecruits.npcgroups;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.example.villagerecruits.TestServer;
import com.example.villagerecruits.Villages;
import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.talhanation.recruits.entities.AbstractRecruitEntity;
import com.talhanation.recruits.entities.RecruitEntity;
import com.talhanation.recruits.init.ModEntityTypes;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.phys.AABB;

class GarrisonTest {

    static final BlockPos BLOCK = new BlockPos(0, 64, 12);

    @AfterEach
    void restore() {
        VRConfig.COMMON.STUCK_TIMEOUT_TICKS.set(VRConfig.COMMON.STUCK_TIMEOUT_TICKS.getDefault());
        VRConfig.COMMON.STUCK_WATER_TIMEOUT_TICKS.set(VRConfig.COMMON.STUCK_WATER_TIMEOUT_TICKS.getDefault());
    }

    /**
     * The 0.5 offsets measure to the block's centre. For example, a recruit at x 3.5, z 16.5 is 5
     * blocks from the block 0, 64, 12.
     */
    static double horiz(AbstractRecruitEntity r, BlockPos p) {
        return Math.hypot(r.m_20185_() - p.m_123341_() - 0.5, r.m_20189_() - p.m_123343_() - 0.5);
    }

    @Test
    void squadsPatrolTheirRoadsAndEngageWhileBowmenKeepDistance(@TempDir Path dir) {
        try (TestServer s = new TestServer(dir.resolve("w"))) {
            List<AbstractRecruitEntity> all = new ArrayList<>(Villages.aiVillage(s, BLOCK, 7));
            AbstractRecruitEntity bow = s.spawn(ModEntityTypes.BOWMAN.get(), BLOCK.m_7918_(3, 0, 4));
            all.add(bow);
            // 1400 ticks pass the rebuild tick at 1200 and leave 200 ticks of patrolling.
            s.run("move 0 64 12", "tick 1400"); // squads form on the rebuild tick (1200), then patrol
            BlockPos center = VillageFactionManager.getFaction(VillageFactionManager.getFactionOfRecruit(s.level(), bow)).center;
            Map<BlockPos, Double> nearestToZone = new HashMap<>();
            for (AbstractRecruitEntity r : all) {
                BlockPos zone = VillageSquadManager.squadZoneOf(r.m_20148_());
                // Merging with Math::min keeps, for each zone, the distance of that squad's
                // closest member.
                nearestToZone.merge(zone, horiz(r, zone), Math::min);
            }
            assertEquals(4, nearestToZone.size(), "one squad per road of the starting cross");
            // A squad counts as out on its road when its closest member is more than 20 blocks
            // nearer the zone than the centre is. For example, a zone 60 blocks out needs a member
            // within 40 blocks of it.
            nearestToZone.forEach((zone, d) -> assertTrue(d < Math.sqrt(zone.m_123331_(center)) - 20,
                    "the squad of " + zone + " walks out along its own road"));

            s.run("/summon minecraft:creeper 12 64 24");
            Creeper c = s.level().m_6443_(Creeper.class, new AABB(new BlockPos(12, 64, 24)).m_82400_(1), e -> true).get(0);
            double bowNearest = Double.MAX_VALUE;
            // The loop runs at most 400 ticks, ends early once the creeper dies, and records the
            // distance only while the bowman targets it.
            for (int t = 0; t < 400 && c.m_6084_(); t++) {
                s.tick(1);
                if (bow.m_5448_() == c) bowNearest = Math.min(bowNearest, Math.sqrt(bow.m_20280_(c)));
            }
            assertFalse(c.m_6084_(), "the squads close in and kill it");
            // the creeper chases whoever shot it: the bowman backs off once it comes inside half its keep distance
            assertTrue(bowNearest >= VRConfig.COMMON.RANGED_KEEP_DISTANCE.get() * 0.5 - 0.5 && bowNearest < 16,
                    "the bowman shoots from its stand-off distance: " + bowNearest);

            // Out along a road, beyond the centre's defence ring but within the engage radius, the squad there engages.
            s.run("/summon minecraft:creeper " + (center.m_123341_() + 40) + " 64 " + center.m_123343_());
            Creeper far = s.level().m_6443_(Creeper.class, new AABB(center.m_7918_(40, 0, 0)).m_82400_(2), e -> true).get(0);
            s.tick(600);
            assertFalse(far.m_6084_(), "the squad engages the enemy in its zone");
        }
    }

    @Test
    void stuckSoldiersAreBroughtBackUnlessInCombat(@TempDir Path dir) {
        try (TestServer s = new TestServer(dir.resolve("w"))) {
            List<RecruitEntity> r = Villages.aiVillage(s, BLOCK, 4);
            VRConfig.COMMON.STUCK_TIMEOUT_TICKS.set(100);
            VRConfig.COMMON.STUCK_WATER_TIMEOUT_TICKS.set(60);
            // A cave pocket deep underground and two one-block wells of water the soldiers cannot leave.
            s.run("move -40 64 12", "/setblock 20 40 20 air", "/setblock 20 41 20 air",
                    "/setblock -20 62 0 water", "/setblock -20 63 0 water", "/setblock -20 62 4 water", "/setblock -20 63 4 water");
            r.get(1).m_6021_(20.5, 40, 20.5);
            r.get(2).m_6021_(-19.5, 62, 0.5);
            r.get(3).m_6021_(-19.5, 62, 4.5);
            for (int i = 0; i < 3; i++) {
                // Three rounds of attack and 50 ticks make 150 ticks, past both the 100 and 60
                // tick timeouts, while the third soldier is kept in combat.
                s.run("attack " + r.get(3).m_19879_(), "tick 50"); // keeps fighting in the water
            }
            for (int i = 1; i <= 2; i++) {
                // Within 6 blocks horizontally, at ground level or above, and out of the water.
                assertTrue(horiz(r.get(i), BLOCK) < 6 && r.get(i).m_20186_() >= 64 && !r.get(i).m_20069_(),
                        "brought back beside the centre: " + r.get(i).m_20182_());
            }
            assertTrue(r.get(3).m_20069_(), "a soldier in recent combat is left alone");
            // 200 more ticks with no attacks end its combat state, and the water timeout then
            // applies.
            s.tick(200);
            assertFalse(r.get(3).m_20069_(), "once the fight is over it is brought back too");
        }
    }

    @Test
    void villageRecruitsKeepVillageGoalsAndABoughtOneLosesThem(@TempDir Path dir) {
        try (TestServer s = new TestServer(dir.resolve("w"))) {
            Villages.playerVillage(s, "reds", BLOCK, 3);
            List<RecruitEntity> r = s.level().m_6443_(RecruitEntity.class, new AABB(BLOCK).m_82400_(8), e -> true);
            // A non-leader is bought, and a second recruit has its goals stripped first to show
            // they are given back.
            RecruitEntity bought = r.stream().filter(e -> !VillageNPCGroupManager.isLeader(s.level(), e)).findFirst().get();
            RecruitEntity kept = r.stream().filter(e -> e != bought).findFirst().get();
            s.run("/give @s emerald 64");
            VillageNPCGroupManager.removeVillageGoals(kept);
            // The player holds 64 emeralds when using the recruit, and two ticks let the purchase
            // take effect.
            s.run("use " + bought.m_19879_(), "tick 2");

            assertTrue(bought.getIsOwned());
            assertFalse(VillageNPCGroupManager.hasVillageGoals(bought), "the player's recruit follows only the player");
            assertNull(VillageNPCGroupManager.getGroupForRecruit(s.level(), bought.m_20148_()));
            // The faction id key reads as an empty string once it is cleared.
            assertEquals("", bought.getPersistentData().m_128461_("VillageFactionID"));
            for (RecruitEntity e : r) {
                if (e == bought) continue;
                assertTrue(VillageNPCGroupManager.hasVillageGoals(e), "village recruits keep (or get back) their goals");
                assertTrue(VillageNPCGroupManager.getGroupForRecruit(s.level(), e.m_20148_()).members.contains(e.m_20148_()));
            }
        }
    }
}
