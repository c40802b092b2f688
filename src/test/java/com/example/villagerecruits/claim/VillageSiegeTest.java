/*
 * The player faction Reds sits at the origin and the AI village B at x 128. The besiege helper
 * gives emeralds, declares B an enemy and moves the player to B's claim centre, where hiring a
 * soldier starts a siege. With the garrison killed, the claim falls between 560 and 660 ticks, and
 * the centre, a civilian, a production site and the claim pass to Reds while B's faction is
 * removed. A garrison that is alive but far away keeps the claim from falling, and its return ends
 * the siege with B still the owner.
 */
package com.example.villagerecruits.claim;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.example.villagerecruits.TestServer;
import com.example.villagerecruits.Villages;
import com.example.villagerecruits.data.VillageCenterOwnershipData;
import com.example.villagerecruits.diplomacy.AttackLockManager;
import com.example.villagerecruits.faction.*;
import com.example.villagerecruits.structures.production.ProductionSubtype;
import com.example.villagerecruits.structures.production.VillageProductionManager;
import com.talhanation.recruits.ClaimEvents;
import com.talhanation.recruits.entities.RecruitEntity;
import com.talhanation.recruits.world.RecruitsClaim;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.level.ChunkPos;

/** The player's faction Reds declares war on the AI village B and hires a soldier inside B's claim. */
class VillageSiegeTest {

    /**
     * Block 128 lies in chunk 8, which spans x 128 to 143, and z 0 in chunk 0, spanning 0 to 15;
     * the middles of those ranges give (136, 8).
     */
    static final BlockPos CENTER = new BlockPos(136, 64, 8); // B's claim centre

    /** War on the garrison's village, then to its centre with the emeralds for a soldier. */
    static String besiege(TestServer s, List<RecruitEntity> garrison) {
        String b = garrison.get(0).m_5647_().m_5758_();
        // Eight emeralds pay for the soldier hired at the centre later.
        s.run("/give @s emerald 8");
        s.run("/recruits relation " + b + " enemy", "move 136 64 8");
        return b;
    }

    boolean locked(TestServer s) {
        // The tests expect this true during a siege and false once it has ended either way.
        return AttackLockManager.isContestedByOther(s.level(), CENTER, "Reds", s.level().m_46467_());
    }

    @Test
    void undefendedClaimFallsToTheBesiegers(@TempDir Path dir) {
        try (TestServer s = new TestServer(dir.resolve("w"))) {
            VillageFaction reds = Villages.playerVillage(s, "Reds", new BlockPos(0, 64, 0), 2);
            List<RecruitEntity> garrison = Villages.aiVillage(s, new BlockPos(128, 64, 0), 1);
            Villager civilian = s.spawn(EntityType.VILLAGER, new BlockPos(126, 64, 4));
            String b = besiege(s, garrison);
            // Puts the villager on B's scoreboard team, so it counts as B's civilian until the
            // conquest.
            s.level().m_6188_().m_6546_(civilian.m_6302_(), s.level().m_6188_().m_83489_(b));
            // A production site of B anchored 12 blocks off the centre, expected to pass to the
            // winner.
            VillageProductionManager.registerSite(s.level(), b, CENTER, CENTER.m_7918_(12, 0, 12), ProductionSubtype.LUMBER);
            // A banner inside B's claim, expected to be gone once the claim falls.
            s.run("/setblock 130 64 3 white_banner");
            // the garrison leader closes in with its shield raised, then lowers it to strike and falls
            for (int i = 0; i < 10 && garrison.get(0).m_6084_(); i++) s.run("attack " + garrison.get(0).m_19879_(), "tick 10");

            // Not yet conquered 560 ticks after the hire, conquered within the next 100, so a
            // siege takes between 560 and 660 ticks.
            assertFalse(s.run("/village_leader hire recruit none", "tick 560").contains("has conquered"), "a siege takes its time");
            // The message gives only the centre's x and z.
            assertTrue(s.run("tick 100").contains("[War] Reds has conquered a village of " + b + " at [136, 8]!"));
            assertEquals("Reds", VillageClaimIntegration.getFactionIdAt(s.level(), CENTER));
            assertTrue(reds.additionalCenters.contains(CENTER));
            assertEquals("Reds", VillageCenterOwnershipData.get(s.level()).getAll().get(CENTER));
            assertEquals("Reds", civilian.m_5647_().m_5758_());
            assertEquals(List.of(CENTER.m_7918_(12, 0, 12)), VillageProductionManager.sitesOf("Reds").stream().map(x -> x.anchor).toList(),
                    "the production site passes to the winner");
            assertNotEquals("minecraft:white_banner", s.level().m_8055_(new BlockPos(130, 64, 3)).toString());
            assertNull(VillageFactionManager.getFaction(b), "the emptied village faction is gone");
            assertFalse(locked(s));
        }
    }

    @Test
    void livingGarrisonHoldsTheClaimUntilDefendersReturn(@TempDir Path dir) {
        try (TestServer s = new TestServer(dir.resolve("w"))) {
            Villages.playerVillage(s, "Reds", new BlockPos(0, 64, 0), 2);
            List<RecruitEntity> garrison = Villages.aiVillage(s, new BlockPos(128, 64, 0), 2);
            String b = besiege(s, garrison);
            // Living but far from the claim, so nobody defends it.
            for (RecruitEntity r : garrison) r.m_6021_(400, 64, 0); // far off, in unloaded land
            s.run("/village_leader hire recruit none", "tick 40");
            RecruitsClaim claim = ClaimEvents.recruitsClaimManager.getClaim(new ChunkPos(CENTER));
            assertTrue(ClaimEvents.recruitsClaimManager.isUnderSiege(claim) && locked(s));

            // 1000 ticks is longer than the 660 in which the undefended claim fell, yet it holds
            // while the garrison lives.
            assertFalse(s.run("tick 1000").contains("has conquered"));
            // Back inside B's claim, beside the recruit block.
            garrison.get(0).m_6021_(130, 64, 4);
            s.run("tick 40");
            assertFalse(ClaimEvents.recruitsClaimManager.isUnderSiege(claim) || locked(s));
            assertEquals(b, claim.getOwnerFactionStringID());
        }
    }
}
