/*
 * Verifies how AI villages become factions. Recruits spawned at a village join one faction with a
 * village_ id, which is registered with the recruits mod under a fake owner. That faction gets a
 * scoreboard team, claims the village centre and puts its recruits in one NPC group with village
 * goals. Separate villages get distinct factions, team colours and a stored relation, while a
 * player-owned recruit is left out. Later tests cover leaving on death or removal, cleanup of
 * empty factions, persistence across a restart in the same world folder, and targeting that
 * follows stored relations.
 */
package com.example.villagerecruits.faction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Optional;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.example.villagerecruits.TestServer;
import com.example.villagerecruits.Villages;
import com.example.villagerecruits.claim.VillageClaimIntegration;
import com.example.villagerecruits.entities.ai.FactionTargeting;
import com.example.villagerecruits.npcgroups.VillageNPCGroupManager;
import com.talhanation.recruits.FactionEvents;
import com.talhanation.recruits.entities.RecruitEntity;
import com.talhanation.recruits.init.ModEntityTypes;
import com.talhanation.recruits.world.RecruitsDiplomacyManager;

import net.minecraft.core.BlockPos;

class VillageFactionFormationTest {

    static final BlockPos BLOCK_A = new BlockPos(0, 64, 12);
    static final BlockPos BLOCK_B = new BlockPos(200, 64, 12);

    static RecruitEntity[] village(TestServer s, BlockPos block, int recruits) {
        return Villages.aiVillage(s, block, recruits).toArray(new RecruitEntity[0]);
    }

    @Test
    void recruitsAtAVillageFoundAndJoinItsFaction(@TempDir Path dir) {
        try (TestServer s = new TestServer(dir.resolve("w"))) {
            RecruitEntity[] a = village(s, BLOCK_A, 2);
            String id = VillageFactionManager.getFactionOfRecruit(s.level(), a[0]);
            assertNotNull(id);
            assertTrue(id.startsWith("village_"));
            // The first recruit founds the faction and the second, spawned at the same village,
            // must land in the same one.
            assertEquals(id, VillageFactionManager.getFactionOfRecruit(s.level(), a[1]), "second recruit joins");
            VillageFaction f = VillageFactionManager.getFaction(id);
            assertEquals(2, f.recruits.size());
            assertNotNull(FactionEvents.recruitsFactionManager.getFactionByStringID(id));
            assertEquals(VillageFactionManager.FAKE_OWNER, FactionEvents.recruitsFactionManager.getFactionByStringID(id).getTeamLeaderUUID());
            // The team's name equals the faction id, so team and faction can be matched by string.
            assertEquals(id, a[0].m_5647_().m_5758_());
            assertEquals(id, VillageClaimIntegration.getFactionIdAt(s.level(), f.center));
            VillageNPCGroupManager.NPCGroup group = VillageNPCGroupManager.getGroupForRecruit(s.level(), a[1].m_20148_());
            assertNotNull(group);
            assertTrue(group.members.contains(a[0].m_20148_()));
            assertTrue(VillageNPCGroupManager.hasVillageGoals(a[0]));

            RecruitEntity[] b = village(s, BLOCK_B, 1);
            String idB = VillageFactionManager.getFactionOfRecruit(s.level(), b[0]);
            assertNotEquals(id, idB);
            // The two villages' teams must differ in colour, so a faction can be told apart by it.
            assertNotEquals(s.level().m_6188_().m_83489_(id).getColor(), s.level().m_6188_().m_83489_(idB).getColor());
            assertNotNull(FactionEvents.recruitsDiplomacyManager.getRelation(id, idB));

            // The recruit is built by hand instead of through the village helper, owned by the
            // player, and placed at 3.5, 15.5, close beside the village block at 0, 12.
            RecruitEntity owned = ModEntityTypes.RECRUIT.get().m_20615_(s.level());
            owned.setOwnerUUID(Optional.of(s.player.m_20148_()));
            owned.setIsOwned(true);
            owned.m_7678_(3.5, 64, 15.5, 0, 0);
            s.level().m_7967_(owned);
            assertNull(owned.m_5647_(), "a player's recruit is left alone");
            assertFalse(f.recruits.contains(owned.m_20148_()));
        }
    }

    @Test
    void deathAndRemovalLeaveFactionAndGroup(@TempDir Path dir) {
        try (TestServer s = new TestServer(dir.resolve("w"))) {
            RecruitEntity[] a = village(s, BLOCK_A, 3);
            String id = VillageFactionManager.getFactionOfRecruit(s.level(), a[0]);
            // The first recruit is killed and the second is removed without dying; both paths must
            // take it out of its NPC group.
            a[1].m_6074_();
            assertFalse(VillageFactionManager.getFaction(id).recruits.contains(a[1].m_20148_()));
            assertNull(VillageNPCGroupManager.getGroupForRecruit(s.level(), a[1].m_20148_()));
            a[2].m_146870_();
            assertNull(VillageNPCGroupManager.getGroupForRecruit(s.level(), a[2].m_20148_()));

            // A faction created only by id has no recruits, centre or claim, which is what makes
            // the cleanup drop it.
            VillageFactionManager.getOrCreate("village_empty");
            VillageFactionManager.cleanupEmptyFactions(s.level());
            assertNull(VillageFactionManager.getFaction("village_empty"), "an empty faction is cleaned up");
            assertNotNull(VillageFactionManager.getFaction(id), "a faction with a centre and claim stays");
        }
    }

    @Test
    void factionsClaimsAndCentresSurviveRestart(@TempDir Path dir) {
        Path world = dir.resolve("w");
        String id;
        BlockPos center;
        try (TestServer s = new TestServer(world)) {
            RecruitEntity[] a = village(s, BLOCK_A, 2);
            id = VillageFactionManager.getFactionOfRecruit(s.level(), a[0]);
            center = VillageFactionManager.getFaction(id).center;
        }
        // The second server opens the same world folder, so everything checked here must come from
        // saved data.
        try (TestServer s = new TestServer(world)) {
            VillageFaction f = VillageFactionManager.getFaction(id);
            assertNotNull(f);
            assertEquals(center, f.center);
            assertEquals(2, f.recruits.size());
            assertEquals(id, VillageClaimIntegration.getFactionIdAt(s.level(), center));
        }
    }

    @Test
    void targetingFollowsTheStoredRelations(@TempDir Path dir) {
        try (TestServer s = new TestServer(dir.resolve("w"))) {
            RecruitEntity a = village(s, BLOCK_A, 1)[0];
            RecruitEntity b = village(s, BLOCK_B, 1)[0];
            String ida = FactionTargeting.factionOf(a);
            String idb = FactionTargeting.factionOf(b);
            RecruitsDiplomacyManager dm = FactionEvents.recruitsDiplomacyManager;
            // Every status is tried, set in both directions. Only ENEMY may make isEnemy true and
            // only ALLY may make areAllied true.
            for (RecruitsDiplomacyManager.DiplomacyStatus st : RecruitsDiplomacyManager.DiplomacyStatus.values()) {
                dm.setRelation(ida, idb, st, s.level());
                dm.setRelation(idb, ida, st, s.level());
                assertEquals(st == RecruitsDiplomacyManager.DiplomacyStatus.ENEMY,
                        FactionTargeting.isEnemy(a, b), st.name());
                assertEquals(st == RecruitsDiplomacyManager.DiplomacyStatus.ALLY,
                        FactionTargeting.areAllied(a, b), st.name());
            }
        }
    }
}
