/*
 * Builds an AI village with a single recruit beside summoned villagers, then checks the population
 * ledger, the income it pays and conscription drafting villagers into the garrison. Three counts
 * must agree: live Villager entities near BLOCK, VillagePopulationLedger at the faction centre,
 * and the faction's recruit list. untilDrafted waits for a conscription pass by polling the
 * recruit list. restore puts back the two conscription settings the tests change.
 */
package com.example.villagerecruits.economy;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.example.villagerecruits.TestServer;
import com.example.villagerecruits.Villages;
import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.phys.AABB;

/** Population ledger and conscription: villagers are counted and paid, and drafted when the garrison is short. */
class PopulationTest {

    /**
     * Same spot as in MerchantTest, kept out of chunk 0,0.
     */
    static final BlockPos BLOCK = new BlockPos(40, 64, 40);

    @AfterEach
    void restore() {
        VRConfig.COMMON.CONSCRIPTION_ENABLED.set(true);
        VRConfig.COMMON.CONSCRIPTION_KEEP_VILLAGERS.set(VRConfig.COMMON.CONSCRIPTION_KEEP_VILLAGERS.getDefault());
    }

    /** An AI village of one recruit (a garrison short of CONSCRIPTION_MIN_RECRUITS) and some villagers. */
    static VillageFaction village(TestServer s, int villagers) {
        VillageFaction f = VillageFactionManager.getFaction(
                VillageFactionManager.getFactionOfRecruit(s.level(), Villages.aiVillage(s, BLOCK, 1).get(0)));
        // The player stands four blocks from BLOCK, so the village and the villagers summoned next
        // are in view; the second test moves away to leave them unloaded.
        s.run("move 40 65 36");
        // Villagers go in a row at z 44, starting at x 36, one block apart.
        for (int i = 0; i < villagers; i++) s.run("/summon minecraft:villager " + (36 + i) + " 64 44");
        return f;
    }

    static int villagers(TestServer s) {
        return s.level().m_45976_(Villager.class, new AABB(BLOCK).m_82400_(48)).size();
    }

    static int population(TestServer s, VillageFaction f) {
        return VillagePopulationLedger.population(s.level(), f, f.center);
    }

    /** Ticks until the next conscription pass has run (one a minute, at a phase the earlier servers left). */
    static void untilDrafted(TestServer s, VillageFaction f) {
        int before = f.recruits.size();
        // Polls every 20 ticks for up to 1200 ticks, one minute at 20 ticks per second, and stops
        // as soon as the recruit count changes.
        for (int t = 0; t < 1200 && f.recruits.size() == before; t += 20) s.tick(20);
        assertNotEquals(before, f.recruits.size(), "no conscription pass within a minute");
    }

    @Test
    void villagersAreCountedPaidAndDraftedIntoAShortGarrison(@TempDir Path dir) {
        try (TestServer s = new TestServer(dir.resolve("w"))) {
            // Conscription is off so that no villager is drafted before the population and income
            // checks.
            VRConfig.COMMON.CONSCRIPTION_ENABLED.set(false);
            VillageFaction f = village(s, 7);
            s.tick(100);
            assertEquals(7, population(s, f));
            assertEquals(7, f.economyPoints, "a minute's income: one point per villager");
            VRConfig.COMMON.CONSCRIPTION_ENABLED.set(true);
            untilDrafted(s, f);
            // Extra ticks before counting villagers, recruits and the ledger once the pass has
            // run.
            s.tick(100);
            int drafted = VRConfig.COMMON.CONSCRIPTION_PER_PASS.get();
            assertEquals(7 - drafted, villagers(s));
            assertEquals(1 + drafted, f.recruits.size(), "the conscripts join the garrison");
            assertEquals(7 - drafted, population(s, f));
        }
    }

    @Test
    void conscriptionKeepsVillagersAndDraftsUnloadedVillagesFromTheLedger(@TempDir Path dir) {
        try (TestServer s = new TestServer(dir.resolve("w"))) {
            int keep = VRConfig.COMMON.CONSCRIPTION_KEEP_VILLAGERS.get();
            VillageFaction f = village(s, keep + 1);
            untilDrafted(s, f);
            s.tick(100);
            assertEquals(keep, villagers(s), "only the villagers above the kept number are drafted");
            assertEquals(2, f.recruits.size());

            // Lowering the kept number by 2 makes villagers draftable again. The player then moves
            // 360 blocks away, so the next pass finds the village unloaded.
            VRConfig.COMMON.CONSCRIPTION_KEEP_VILLAGERS.set(keep - 2);
            s.run("move 40 65 400");
            s.tick(1200); // the next pass
            // While unloaded, the pass records one pending recruit and takes one from the ledger's
            // population; the villager entity stays until the player returns.
            assertEquals(1, f.getPendingRecruits(f.center), "an unloaded village drafts from its ledger");
            assertEquals(keep - 1, population(s, f));
            s.run("move 40 65 36");
            s.tick(100);
            assertEquals(keep - 1, villagers(s), "back in view the drafted villager is a recruit");
            assertEquals(0, f.getPendingRecruits(f.center));
            assertEquals(3, f.recruits.size());
        }
    }
}
