/*
 * Tests the two ways a village held far from its faction's capital breaks away: an automatic
 * rebellion driven by unrest, and a revolt a player starts with /village_leader rebel. heldVillage
 * builds the situation: an AI faction with its capital at the origin and a second garrisoned
 * village claimed at HELD. rebelOf finds the split-off faction by its id prefix. assertAttacks
 * checks that rebels and parent are enemies both ways and that every rebel marches on HELD. The
 * tests change rebellion intervals and thresholds, and restore puts them back after each test.
 */
package com.example.villagerecruits.rebellion;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.example.villagerecruits.TestServer;
import com.example.villagerecruits.Villages;
import com.example.villagerecruits.claim.VillageClaimIntegration;
import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.example.villagerecruits.npcgroups.AttackGroupManager;
import com.talhanation.recruits.FactionEvents;
import com.talhanation.recruits.entities.AbstractRecruitEntity;
import com.talhanation.recruits.entities.RecruitEntity;
import com.talhanation.recruits.init.ModEntityTypes;
import com.talhanation.recruits.world.RecruitsDiplomacyManager.DiplomacyStatus;

import net.minecraft.core.BlockPos;

class RebellionTest {

    /** A village held far (800 blocks) from its faction's capital. */
    static final BlockPos HELD = new BlockPos(800, 64, 12);

    @AfterEach
    void restore() {
        // Resets the evaluation interval, cooldown and the three thresholds that the tests change.
        for (var v : List.of(VRConfig.COMMON.REBELLION_EVAL_INTERVAL, VRConfig.COMMON.REBELLION_COOLDOWN_TICKS)) v.set(v.getDefault());
        for (var v : List.of(VRConfig.COMMON.REBELLION_THRESHOLD, VRConfig.COMMON.PLAYER_REBEL_THRESHOLD,
                VRConfig.COMMON.PLAYER_REBEL_MAX_DEFECTOR_FRACTION)) v.set(v.getDefault());
    }

    /** An AI faction whose capital is at the origin and which holds a second village, garrisoned by 8, at HELD. */
    static VillageFaction heldVillage(TestServer s) {
        // The first recruit of a two-recruit village leads to its faction, which becomes the
        // parent.
        RecruitEntity r = Villages.aiVillage(s, new BlockPos(0, 64, 12), 2).get(0);
        VillageFaction f = VillageFactionManager.getFaction(VillageFactionManager.getFactionOfRecruit(s.level(), r));
        // The test player is moved beside the held site before the claim is made there.
        s.run("move 800 64 24");
        VillageClaimIntegration.createVillageClaimAt(s.level(), f, HELD);
        // Eight recruits garrison the claimed village; these are the soldiers a rebellion can
        // split off.
        Villages.aiVillage(s, HELD, 8);
        return f;
    }

    static VillageFaction rebelOf(String parent) {
        // Matches ids that start with village_rebel_<parent>_, skipping rebel factions left with
        // no recruits, so a crushed rebellion counts as none; null if nothing matches.
        return VillageFactionManager.getAllFactions().stream()
                .filter(f -> f.id.startsWith("village_rebel_" + parent + "_") && !f.recruits.isEmpty()).findFirst().orElse(null);
    }

    static void assertAttacks(TestServer s, VillageFaction rebels, String parent) {
        // The relation is checked in both directions, rebels toward parent and parent toward
        // rebels.
        assertEquals(DiplomacyStatus.ENEMY, FactionEvents.recruitsDiplomacyManager.getRelation(rebels.id, parent));
        assertEquals(DiplomacyStatus.ENEMY, FactionEvents.recruitsDiplomacyManager.getRelation(parent, rebels.id));
        for (UUID u : rebels.recruits) {
            AbstractRecruitEntity e = (AbstractRecruitEntity) s.level().m_8791_(u);
            // Each rebel's m_5647_().m_5758_() must be the rebel faction's id.
            assertEquals(rebels.id, e.m_5647_().m_5758_());
            assertEquals(HELD, AttackGroupManager.targetOf(e), "marching on the village they left");
        }
    }

    @Test
    void anUnrulyVillageSplitsOffRebelsThatAttackItsParent(@TempDir Path dir) {
        try (TestServer s = new TestServer(dir.resolve("w"))) {
            VillageFaction parent = heldVillage(s);
            VRConfig.COMMON.REBELLION_EVAL_INTERVAL.set(301); // checks at ticks 300, 601, 902, 1203
            VRConfig.COMMON.REBELLION_COOLDOWN_TICKS.set(400);
            VRConfig.COMMON.REBELLION_THRESHOLD.set(0.9);
            // The check at tick 300 sees unrest, but the threshold of 0.9 is too high to split.
            s.tick(300);
            assertNull(rebelOf(parent.id), "unrest below the threshold");
            // Lowered before the check at tick 601, which does split off rebels.
            VRConfig.COMMON.REBELLION_THRESHOLD.set(0.35);
            s.tick(301);
            VillageFaction rebels = rebelOf(parent.id);
            assertNotNull(rebels);
            assertAttacks(s, rebels, parent.id);
            // No soldier belongs to both factions after the split.
            assertTrue(rebels.recruits.stream().noneMatch(parent.recruits::contains));

            // The ids are copied first so the loop does not walk a set that the kills may change.
            for (UUID u : List.copyOf(rebels.recruits)) ((AbstractRecruitEntity) s.level().m_8791_(u)).m_6074_();
            // The check at tick 902 comes 301 ticks after the split at 601, within the 400-tick
            // cooldown, so no new rebels.
            s.tick(301);
            assertNull(rebelOf(parent.id), "crushed, and the village is on cooldown");
            // The check at tick 1203 is 602 ticks after the split, past the 400-tick cooldown, so
            // the village splits again.
            s.tick(301);
            assertNotNull(rebelOf(parent.id), "the cooldown is over");
        }
    }

    @Test
    void aPlayersRevoltTurnsTheVillagesDefectorsToItsNewFaction(@TempDir Path dir) {
        try (TestServer s = new TestServer(dir.resolve("w"))) {
            VillageFaction parent = heldVillage(s);
            // The player joins the parent faction before trying to lead a revolt.
            s.run("/recruits join " + parent.id); // a soldier of that faction
            // The first attempt is refused because the player commands no recruits yet.
            assertTrue(s.run("/village_leader rebel").contains("too few soldiers"), "needs recruits of its own");
            // Spawns the minimum number of player-owned recruits, one block apart in x from 790.5,
            // beside the held village.
            for (int i = 0; i < VRConfig.COMMON.PLAYER_REBEL_MIN_RECRUITS.get(); i++) {
                RecruitEntity own = ModEntityTypes.RECRUIT.get().m_20615_(s.level());
                own.setOwnerUUID(Optional.of(s.player.m_20148_()));
                own.setIsOwned(true);
                own.m_7678_(790.5 + i, 64, 30.5, 0, 0);
                s.level().m_7967_(own);
            }
            // At 1.0 the unrest does not reach the threshold, so the command answers that the
            // village is content.
            VRConfig.COMMON.PLAYER_REBEL_THRESHOLD.set(1.0);
            assertTrue(s.run("/village_leader rebel").contains("content enough"), "unrest below the threshold");
            VRConfig.COMMON.PLAYER_REBEL_THRESHOLD.set(VRConfig.COMMON.PLAYER_REBEL_THRESHOLD.getDefault());
            // A defector fraction of 0 means no garrison soldier changes side.
            VRConfig.COMMON.PLAYER_REBEL_MAX_DEFECTOR_FRACTION.set(0.0);
            // The parent's size is taken before the revolt so the loss can be counted.
            int garrison = parent.recruits.size();
            // The revolt is started and the new faction is named Rebels.
            s.run("/village_leader rebel", "/recruits faction Rebels");

            VillageFaction rebels = VillageFactionManager.getFaction("Rebels");
            assertNotNull(rebels);
            assertEquals(1, rebels.recruits.size(), "no share of defectors: the leader alone");
            // Exactly one recruit moves from the parent to the rebels, matching the single member
            // counted on their side.
            assertEquals(garrison - 1, parent.recruits.size());
            assertAttacks(s, rebels, parent.id);
        }
    }
}
