/*
 * Runs operator commands through a TestServer console and checks both their replies and the state
 * they change. The commands covered are builder jobs, production boost, forced expansion, slot
 * search near unloaded chunks, arming a special faction type, purging claims of removed factions,
 * and raising two config values. The commands act on a nearby village, which each test sets up
 * with village(). The last test changes two config values and writes them to TOML files, so both
 * are reset after each test.
 */
package com.example.villagerecruits.commands;

import static com.example.villagerecruits.commands.CommandUtil.xyz;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.example.villagerecruits.TestServer;
import com.example.villagerecruits.Villages;
import com.example.villagerecruits.claim.VillageClaimIntegration;
import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.economy.VillageBoostManager;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.example.villagerecruits.structures.VillageSlots;
import com.example.villagerecruits.structures.cityplan.CityPlanManager;
import com.example.villagerecruits.structures.workers.VillageBuilderManager;
import com.talhanation.recruits.FactionEvents;

import net.minecraft.core.BlockPos;

/** Admin commands that build, boost, expand, purge and mend the config. */
class AdminCommandsTest {

    @AfterEach
    void restore() {
        VRConfig.COMMON.EXPANSION_SEARCH_RADIUS.set(VRConfig.COMMON.EXPANSION_SEARCH_RADIUS.getDefault());
        VRConfig.COMMON.ANIMAL_HARD_CAP.set(VRConfig.COMMON.ANIMAL_HARD_CAP.getDefault());
    }

    static VillageFaction village(TestServer s, int x) {
        // Sets up a one-soldier AI village at x, 64, 12 and looks up the faction whose ID the
        // soldier's team gives.
        return VillageFactionManager.getFaction(Villages.aiVillage(s, new BlockPos(x, 64, 12), 1).get(0).m_5647_().m_5758_());
    }

    @Test
    void builderCommandsBuildRushAndBoostTheNearestVillage(@TempDir Path dir) {
        try (TestServer s = new TestServer(dir.resolve("w"))) {
            VillageFaction f = village(s, 0);
            String out = s.run("/debug_build");
            VillageBuilderManager.WorkerJob job = VillageBuilderManager.WORKER_JOBS.get(f.center);
            assertTrue(out.contains(f.id + " started building " + job.structureKey + " at "), out);
            // A second /debug_build is refused while the first worksite is still active.
            assertTrue(s.run("/debug_build").contains("Build not started: " + f.id + " already has a worksite"));
            assertTrue(s.run("/vrbuildturbo").contains("TURBO ACTIVE"));
            // The build area's position is taken before finishing, since that entity is gone
            // afterwards and the block at its position is checked.
            BlockPos area = s.level().m_8791_(job.buildAreaId).m_20183_();
            assertTrue(s.run("/vrbuildfast").contains("Active worksite completed instantly."));
            assertNull(VillageBuilderManager.WORKER_JOBS.get(f.center));
            assertTrue(s.level().m_8791_(job.buildAreaId) == null && !s.level().m_8055_(area).m_60795_(), "the structure stands");
            // Every plot is marked built, so the next /vrbuildfast finds nothing left and reports
            // the village complete.
            CityPlanManager.getByCenter(f.center).plots.forEach(p -> p.built = true);
            assertTrue(s.run("/vrbuildfast").contains("Village complete"));

            assertTrue(s.run("/vrboost").contains("Production of " + f.id + "'s village at " + xyz(f.center) + " boosted for 300 s."));
            assertTrue(VillageBoostManager.isBoosted(s.level(), f.center));
            assertTrue(s.run("/vrboost").contains("is already boosted."));

            out = s.run("/force_expansion true");
            assertTrue(out.contains("Expansion COMPLETED immediately"), out);
            // A forced expansion that completes at once leaves the faction with two centres.
            assertEquals(2, VillageFactionManager.getAllCentersOfFaction(f).size());
        }
    }

    @Test
    void aSlotPartlyInUnloadedLandWaitsForIt(@TempDir Path dir) {
        try (TestServer s = new TestServer(dir.resolve("w"))) {
            VillageFaction f = village(s, 76);
            BlockPos edge = new BlockPos(107, 64, 43); // outer ring, its east corners in chunk 7, beyond the player's view
            // Chunk 7, 2 covers x 112 to 127 and z 32 to 47. It is not loaded until the player
            // moves.
            assertFalse(s.level().m_7232_(7, 2));
            // Starting the build, moving to 120 64 40 and ticking loads that chunk, after which
            // the edge slot must be offered.
            s.run("/debug_build", "move 120 64 40", "tick 40");
            List<BlockPos> free = new ArrayList<>();
            // Drains the free slots, marking each used so the next call returns another, until
            // none is left.
            for (BlockPos p; (p = VillageSlots.getFreeSlot(f.id)) != null; VillageSlots.markUsed(f.id, p)) free.add(p);
            // Only x and z are compared, since the slot's y need not be 64.
            assertTrue(free.stream().anyMatch(p -> p.m_123341_() == edge.m_123341_() && p.m_123343_() == edge.m_123343_()), "" + free);
        }
    }

    @Test
    void specialTypesGhostClaimsAndConfigFixes(@TempDir Path dir) throws IOException {
        try (TestServer s = new TestServer(dir.resolve("w"))) {
            assertTrue(s.run("/vrspecial pirates").contains("Unknown special faction type: pirates."));
            assertTrue(s.run("/vrspecial bandits").contains("The next new village faction will be bandits."));
            assertTrue(s.run("/vrspecial bandits").contains("bandits is already armed"));
            // Arming a type applies to one new faction only: f, created next, is bandits, and g,
            // created after it, has no type.
            VillageFaction f = village(s, 0), g = village(s, 300);
            assertEquals("bandits", f.specialType);
            assertNull(g.specialType, "armed once");

            assertTrue(s.run("/vrpurgeghosts").contains("No ghost village claims."));
            // Removing g's team leaves its claim behind. The purge removes that claim and names g,
            // while f's claims stay.
            FactionEvents.recruitsFactionManager.removeTeam(g.id);
            assertTrue(s.run("/vrpurgeghosts").contains("Removed 1 claims of ghost factions [" + g.id + "]."));
            assertFalse(VillageClaimIntegration.getAllVillageFactionIDs(s.level()).contains(g.id));
            assertTrue(VillageClaimIntegration.getAllVillageFactionIDs(s.level()).contains(f.id));

            VRConfig.COMMON.EXPANSION_SEARCH_RADIUS.set(100);
            int radius = VRConfig.COMMON.EXPANSION_MIN_DISTANCE.get() + 200;
            // With the radius at 100, the command sets it to the minimum expansion distance plus
            // 200; a second run finds it already above and changes nothing.
            assertTrue(s.run("/vrfixexpansiondist").contains("Expansion search_radius set to " + radius + " and saved."));
            assertTrue(s.run("/vrfixexpansiondist").contains("search_radius (" + radius + ") is already above"));
            VRConfig.COMMON.ANIMAL_HARD_CAP.set(5);
            int cap = VRConfig.COMMON.ANIMAL_HARD_CAP.getDefault();
            // A cap of 5 is raised to the default, and a second run again leaves it alone.
            assertTrue(s.run("/vrfixanimalcap").contains("animal_hard_cap set to " + cap + " and saved."));
            assertTrue(s.run("/vrfixanimalcap").contains("animal_hard_cap (" + cap + ") is already above"));
            // Both new values are saved to TOML files under the test's temp dir, under
            // config/village_recruits.
            assertTrue(Files.readString(dir.resolve("config/village_recruits/politics.toml")).contains("search_radius = " + radius));
            assertTrue(Files.readString(dir.resolve("config/village_recruits/economy.toml")).contains("animal_hard_cap = " + cap));
        }
    }
}
