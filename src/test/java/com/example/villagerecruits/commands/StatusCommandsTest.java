/*
 * Runs the admin inspection and debug commands against a world the test builds step by step, and
 * compares each reply with what the mod's managers report for that world. Two AI villages are
 * made, one at x 0 with two recruits and one at x 300 with one. An extra centre, a built plot, a
 * creeper target and a baby villager are then added, so each command has something to report.
 * Moving the player far away then checks the empty replies. Last, a player with no faction must
 * see every listed admin command as unknown.
 */
package com.example.villagerecruits.commands;

import static com.example.villagerecruits.commands.CommandUtil.xyz;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.example.villagerecruits.TestServer;
import com.example.villagerecruits.Villages;
import com.example.villagerecruits.claim.VillageClaimIntegration;
import com.example.villagerecruits.events.MobSpawnProtection;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.example.villagerecruits.npcgroups.VillageSquadManager;
import com.example.villagerecruits.structures.cityplan.CityPlan;
import com.example.villagerecruits.structures.cityplan.CityPlanManager;
import com.talhanation.recruits.entities.RecruitEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/** The admin status and debug commands: each reports what it finds in the running world. */
class StatusCommandsTest {

    /**
     * VillageFactionManager.DEBUG and VillageSquadManager.debugEnabled are static and would carry
     * into later tests. Squad debug is toggled only when it is on, because toggleDebug flips the
     * flag rather than clearing it.
     */
    @AfterEach
    void restore() {
        VillageFactionManager.DEBUG = false;
        if (VillageSquadManager.debugEnabled) VillageSquadManager.toggleDebug();
    }

    /**
     * Builds an AI village at (x, 64, 12) with the given recruits and returns its faction, looked
     * up by the string taken from the first recruit.
     */
    static VillageFaction village(TestServer s, int x, int recruits) {
        return VillageFactionManager.getFaction(Villages.aiVillage(s, new BlockPos(x, 64, 12), recruits).get(0).m_5647_().m_5758_());
    }

    @Test
    void inspectionCommandsReportTheLiveWorld(@TempDir Path dir) {
        try (TestServer s = new TestServer(dir.resolve("w"))) {
            assertTrue(s.run("/vrcenters").contains("No village centres."));
            assertTrue(s.run("/village_evolution").contains("No village faction in this world."));
            // Recruit debug is switched on before the villages exist, so creating g's centre must
            // post a "[VR DEBUG]" line to the player.
            assertTrue(s.run("/debug_recruit").contains("Recruit debug: ON"));
            VillageFaction f = village(s, 0, 2), g = village(s, 300, 1);
            assertTrue(s.player.receivedMessages().stream().anyMatch(m -> m.getString().equals("[VR DEBUG] Centro villaggio creato per " + g.id + " a " + g.center)));
            assertTrue(s.run("/debug_recruit").contains("Recruit debug: OFF"));
            assertTrue(s.run("/squad_debug").contains("Squad debug: ON") && VillageSquadManager.debugEnabled);
            assertTrue(s.run("/squad_debug").contains("Squad debug: OFF") && !VillageSquadManager.debugEnabled);

            // An extra centre without a claim gives three centres but still two claim-holding
            // factions, and the listing marks it "(no claim)".
            f.additionalCenters.add(new BlockPos(0, 64, 200));
            String centres = s.run("/vrcenters");
            assertTrue(centres.contains("Village centres: 3; village factions holding claims: 2") && centres.contains("0 64 200  " + f.id + " (no claim)"), centres);
            // Every claimed centre known to the claim integration must appear with its faction id,
            // two spaces after its coordinates.
            VillageClaimIntegration.getAllCentersWithFactions(s.level()).forEach((c, id) -> assertTrue(centres.contains(xyz(c) + "  " + id), centres));

            BlockPos at = s.player.m_20183_();
            assertTrue(s.run("/village_center").contains("Here: claim centre " + xyz(VillageClaimIntegration.getClaimCenterAt(s.level(), at))
                    + ", owner " + f.id + "\n[Tester] Nearest faction " + f.id + ": capital " + xyz(f.center)));
            // Marking the first plot of f's city plan as built makes the evolution line read 1 out
            // of the plan's plot count.
            CityPlan plan = CityPlanManager.getByCenter(f.center);
            plan.plots.get(0).built = true;
            assertTrue(s.run("/village_evolution").contains(f.id + " at " + xyz(f.center) + ": 1/" + plan.plots.size() + " plots built"));
            String out = s.run("/vrspawnprotect");
            assertTrue(out.contains(MobSpawnProtection.cachedZoneCount() + " zones; here protected.")
                    && out.contains("radius " + MobSpawnProtection.radiusFor(f, f.center) + " around its capital " + xyz(f.center)), out);
            // After "tick 5" the reported game time is 5, so the fresh world starts at time 0.
            assertTrue(s.run("tick 5", "/vrtest").contains("Factions: 2, claim centres: 2, production sites: 0, game time: 5"));

            // Takes one of f's recruits, sets a creeper at 1 64 6 as its target (the Target line
            // then reports it), and moves the player onto the recruit so /debug_combat reports
            // that soldier.
            RecruitEntity r = (RecruitEntity) s.level().m_8791_(f.recruits.iterator().next());
            Creeper c = s.spawn(EntityType.CREEPER, new BlockPos(1, 64, 6));
            r.m_6710_(c);
            s.run("move " + r.m_20185_() + " 64 " + r.m_20189_());
            out = s.run("/debug_combat");
            assertTrue(out.contains("faction " + f.id + ", melee") && out.contains("Target: " + c.m_7755_().getString() + " at 1 64 6, an enemy; you: neutral"), out);
            Villager v = s.spawn(EntityType.VILLAGER, r.m_20183_());
            // An age of -100 is shown as "baby, adult in 100 ticks". The stack of three put into
            // its inventory is shown as "Food: 3 bread".
            v.m_146762_(-100);
            v.m_35311_().m_19173_(new ItemStack(Items.f_42406_, 3));
            out = s.run("/villager_status");
            assertTrue(out.contains("baby, adult in 100 ticks") && out.contains("Food: 3 bread"), out);

            // At (100, 64, 150) there is no claim, no protection zone, no soldier within 32 blocks
            // and no villager within 16, so each command gives its empty reply.
            out = s.run("move 100 64 150", "/village_center", "/vrspawnprotect", "/debug_combat", "/villager_status");
            assertTrue(out.contains("Here: claim centre none, owner none") && out.contains("here not protected.")
                    && out.contains("No soldier within 32 blocks.") && out.contains("No villager within 16 blocks."), out);

            ServerPlayer plain = Villages.member(s, "Plain", null);
            // Every admin command must be unknown to the player without a faction. The command
            // name is the assertion message, so a failure names the command.
            for (String cmd : ("village_center vrcenters villager_status village_evolution vrstock vrtest vrverifycheck vrspawnprotect"
                    + " squad_debug vrprofiler debug_recruit debug_combat force_attack force_expansion force_rebellion debug_group_tp"
                    + " debug_build climb_test give_points vrbuildfast vrbuildturbo vrsetstorage vrboost vrspecial vrpurgeghosts"
                    + " vrfixexpansiondist vrfixanimalcap").split(" ")) {
                assertTrue(s.runAs(plain, "/" + cmd).contains("Unknown command"), cmd);
            }
        }
    }
}
