/*
 * Drives the expansion cycle of an AI village on a test server. A start check spends the faction's
 * expansion points, picks a target site between the minimum distance and the search radius, and
 * records a pending settlement with its settlers. After the configured delay, the site becomes an
 * extra centre with a claim and a bannered tower. The pending list is read back from the level's
 * saved expansion data after each batch of ticks. The other tests cover the cases that stop or
 * block a settlement, and the delay and member-minimum settings are reset after each test.
 */
package com.example.villagerecruits.expansion;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.example.villagerecruits.TestServer;
import com.example.villagerecruits.Villages;
import com.example.villagerecruits.claim.VillageClaimIntegration;
import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.data.VillageExpansionData;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.example.villagerecruits.structures.TowerFootprint;
import com.talhanation.recruits.FactionEvents;
import com.talhanation.recruits.entities.RecruitEntity;
import com.talhanation.recruits.world.RecruitsDiplomacyManager.DiplomacyStatus;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.registries.ForgeRegistries;

class VillageExpansionTest {

    static final BlockPos HOME = new BlockPos(0, 64, 12);

    @AfterEach
    void restore() {
        VRConfig.COMMON.EXPANSION_DELAY_TICKS.set(VRConfig.COMMON.EXPANSION_DELAY_TICKS.getDefault());
        VRConfig.COMMON.EXPANSION_MIN_MEMBERS.set(VRConfig.COMMON.EXPANSION_MIN_MEMBERS.getDefault());
    }

    /** An AI village of nine recruits with the points for one settlement, founded after 300 ticks. */
    static VillageFaction village(TestServer s, int points) {
        // Nine recruits are enough under the default member minimum; the first test shows that
        // raising it to 10 blocks the start.
        String id = VillageFactionManager.getFactionOfRecruit(s.level(), Villages.aiVillage(s, HOME, 9).get(0));
        VillageFaction f = VillageFactionManager.getFaction(id);
        f.expansionPoints = points;
        // With the delay cut to 300 ticks, a single tick(300) after the start check reaches the
        // founding step.
        VRConfig.COMMON.EXPANSION_DELAY_TICKS.set(300);
        return f;
    }

    static List<VillageExpansionData.Pending> pending(TestServer s) {
        return VillageExpansionData.get(s.level()).pending;
    }

    @Test
    void settlersSentToAFreeSiteFoundANewVillage(@TempDir Path dir) {
        try (TestServer s = new TestServer(dir.resolve("w"))) {
            // Starting one point short makes the first check refuse. Adding that point while the
            // minimum is 10, above the 9 recruits, refuses again. Only the third check, with both
            // conditions met, creates the pending entry.
            VillageFaction f = village(s, VRConfig.COMMON.EXPANSION_COST.get() - 1);
            s.tick(200); // one start check per 200 ticks
            assertTrue(pending(s).isEmpty(), "too few points");
            f.expansionPoints++;
            VRConfig.COMMON.EXPANSION_MIN_MEMBERS.set(10);
            s.tick(200);
            assertTrue(pending(s).isEmpty(), "too few members");
            VRConfig.COMMON.EXPANSION_MIN_MEMBERS.set(VRConfig.COMMON.EXPANSION_MIN_MEMBERS.getDefault());
            s.tick(200);

            assertEquals(1, pending(s).size());
            VillageExpansionData.Pending p = pending(s).get(0);
            assertEquals(0, f.expansionPoints, "the settlement is paid");
            // The square root is taken because the result is compared with config distances in
            // blocks.
            double d = Math.sqrt(p.target.m_123331_(f.center));
            assertTrue(d >= VRConfig.COMMON.EXPANSION_MIN_DISTANCE.get() && d <= VRConfig.COMMON.EXPANSION_SEARCH_RADIUS.get(), "" + d);
            assertTrue(p.settlers.size() >= VRConfig.COMMON.EXPANSION_MIN_SETTLERS.get());
            // A squared distance under 50 puts each settler within about 7 blocks of the target.
            for (UUID u : p.settlers) assertTrue(s.level().m_8791_(u).m_20183_().m_123331_(p.target) < 50, "settler at the site");

            s.tick(300);
            assertTrue(pending(s).isEmpty());
            assertEquals(1, f.additionalCenters.size());
            BlockPos c = f.additionalCenters.get(0);
            // The founded centre only has to lie in the target's chunk, not on its exact block.
            assertEquals(new ChunkPos(p.target), new ChunkPos(c));
            assertEquals(f.id, VillageClaimIntegration.getFactionIdAt(s.level(), c), "the new centre is claimed");
            TowerFootprint.Print t = TowerFootprint.of(c);
            assertNotNull(t, "its tower is built");
            List<String> banners = new ArrayList<>();
            // One index walks every block of the tower's box: i % sizeX gives the x offset, i /
            // sizeX % sizeY the y offset, and i / sizeX / sizeY the z offset. For example, in a
            // 5×6×5 box, i = 37 maps to offsets 2, 1, 1.
            for (int i = 0; i < t.sizeX() * t.sizeY() * t.sizeZ(); i++) {
                BlockPos b = new BlockPos(t.minX() + i % t.sizeX(), t.baseY() + i / t.sizeX() % t.sizeY(), t.minZ() + i / t.sizeX() / t.sizeY());
                String k = ForgeRegistries.BLOCKS.getKey(s.level().m_8055_(b).m_60734_()).m_135815_();
                if (k.endsWith("_banner")) banners.add(k);
            }
            assertFalse(banners.isEmpty());
            // Finding only white banners would mean the faction's colour was never applied.
            assertFalse(banners.contains("white_banner"), "banners painted in the faction's colour: " + banners);
        }
    }

    @Test
    void theSettlersDeathsStopTheSettlement(@TempDir Path dir) {
        try (TestServer s = new TestServer(dir.resolve("w"))) {
            // Exactly the cost, so the first start check after 200 ticks creates the pending
            // entry.
            VillageFaction f = village(s, VRConfig.COMMON.EXPANSION_COST.get());
            s.tick(200);
            VillageExpansionData.Pending p = pending(s).get(0);
            // The UUIDs are copied first, so the test keeps its own list while the deaths act on
            // the settlement.
            List<UUID> settlers = new ArrayList<>(p.settlers);
            for (UUID u : settlers.subList(1, settlers.size())) ((LivingEntity) s.level().m_8791_(u)).m_6074_();
            // No ticks pass between the kills and these checks, so the entry's survival and its
            // removal both happen at the moment of death.
            assertEquals(List.of(p), pending(s), "one settler left carries on");
            ((LivingEntity) s.level().m_8791_(settlers.get(0))).m_6074_();
            assertTrue(pending(s).isEmpty(), "the last death stops it");
            s.tick(300);
            assertTrue(f.additionalCenters.isEmpty());
            // Once the delay has passed, the target is still unclaimed by anyone.
            assertNull(VillageClaimIntegration.getFactionIdAt(s.level(), p.target));
        }
    }

    @Test
    void withTooFewSettlersLoadedNobodyLeaves(@TempDir Path dir) {
        try (TestServer s = new TestServer(dir.resolve("w"))) {
            VillageFaction f = village(s, VRConfig.COMMON.EXPANSION_COST.get());
            s.tick(20);
            List<RecruitEntity> home = s.level().m_45976_(RecruitEntity.class, new AABB(HOME).m_82400_(16));
            // Six of the nine members go 800 blocks away, leaving three near home, so the start
            // check finds too few loaded members.
            for (RecruitEntity r : home.subList(0, 6)) r.m_6021_(800.5, 64, 800.5); // members far off, unloaded
            s.tick(200);
            assertTrue(pending(s).isEmpty());
            for (RecruitEntity r : home.subList(6, 9)) {
                assertFalse(r.getPersistentData().m_128471_("VR_Settler"), "not sent off: " + r.m_20182_());
                // A squared distance under 400 means each of the three is still within 20 blocks
                // of home.
                assertTrue(r.m_20183_().m_123331_(HOME) < 400);
            }
            // No settlement started, so the points are untouched.
            assertEquals(VRConfig.COMMON.EXPANSION_COST.get(), f.expansionPoints);
        }
    }

    @Test
    void aSiteClaimedMeanwhileSendsTheSettlersHomeAndRefunds(@TempDir Path dir) {
        try (TestServer s = new TestServer(dir.resolve("w"))) {
            VillageFaction f = village(s, VRConfig.COMMON.EXPANSION_COST.get());
            s.tick(200);
            VillageExpansionData.Pending p = pending(s).get(0);
            ChunkPos site = new ChunkPos(p.target);
            // Another faction claims land three chunks off the site: too close for the new village's claim.
            s.run("/recruits faction Blue", "move " + (site.f_45578_ * 16 + 56) + " 64 " + (site.f_45579_ * 16 + 8), "/recruits claim");
            s.tick(300);
            assertTrue(pending(s).isEmpty());
            assertTrue(f.additionalCenters.isEmpty());
            // The full cost comes back because the claim conflict is found at founding time, after
            // the points were spent.
            assertEquals(VRConfig.COMMON.EXPANSION_COST.get(), f.expansionPoints, "refunded");
            for (UUID u : p.settlers) {
                RecruitEntity r = (RecruitEntity) s.level().m_8791_(u);
                // A settler counts as released only if it has neither the settler tag nor the
                // hold-position order.
                assertFalse(r.getPersistentData().m_128471_("VR_Settler") || r.getShouldHoldPos(), "released");
            }
        }
    }

    @Test
    void aFactionUnderThreatSendsNoSettlers(@TempDir Path dir) {
        try (TestServer s = new TestServer(dir.resolve("w"))) {
            VillageFaction f = village(s, VRConfig.COMMON.EXPANSION_COST.get());
            // x 64 is halfway between this village at x 0 and the second village 128 blocks east.
            s.run("move 64 64 12"); // between it and a stronger neighbour
            String enemy = VillageFactionManager.getFactionOfRecruit(s.level(),
                    Villages.aiVillage(s, HOME.m_7918_(128, 0, 0), 12).get(0));
            // The relation is set in both directions each round, and each round runs 400 ticks,
            // which covers two start checks.
            for (DiplomacyStatus st : new DiplomacyStatus[] { DiplomacyStatus.ENEMY, DiplomacyStatus.NEUTRAL }) {
                FactionEvents.recruitsDiplomacyManager.setRelation(f.id, enemy, st, s.level());
                FactionEvents.recruitsDiplomacyManager.setRelation(enemy, f.id, st, s.level());
                s.tick(400);
                // Points still above zero mean nothing was spent, so settlers are expected to go
                // out only under NEUTRAL.
                assertEquals(st == DiplomacyStatus.ENEMY, f.expansionPoints > 0, st.name() + ": settlers sent?");
            }
        }
    }
}
