/*
 * Tests the /vr panel of a faction leader. A kingdom is set up and the panel opened; orders are
 * given by moving the map cursor over markers and pressing buttons. Results are read from the
 * screen text, the player's last chat message and the world. "Source = cursor" fixes the source
 * village, and Move troops and Attack act from it toward the marker under the cursor. One test
 * lowers EXPANSION_MIN_DISTANCE, so it is reset after each test.
 */
package com.example.villagerecruits.client;

import static com.example.villagerecruits.client.EditorsTest.press;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.example.villagerecruits.*;
import com.example.villagerecruits.claim.VillageClaimIntegration;
import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.data.VillageExpansionData;
import com.example.villagerecruits.diplomacy.VRDiplomacy;
import com.example.villagerecruits.economy.materials.*;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.network.Marker;
import com.example.villagerecruits.npcgroups.*;
import com.talhanation.recruits.FactionEvents;
import com.talhanation.recruits.entities.RecruitEntity;
import com.talhanation.recruits.world.RecruitsDiplomacyManager.DiplomacyStatus;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.AABB;

/** The /vr panel of a faction leader, its data and the orders given from its map. */
class VrPanelTest {

    /**
     * B lies 112 blocks east of A and E 112 blocks south, so the leader placed at 96 64 96 stands
     * between them.
     */
    static final BlockPos A = new BlockPos(40, 64, 40), B = new BlockPos(152, 64, 40), E = new BlockPos(40, 64, 152);

    @AfterEach
    void restore() {
        VRConfig.COMMON.EXPANSION_MIN_DISTANCE.set(VRConfig.COMMON.EXPANSION_MIN_DISTANCE.getDefault());
    }

    /** Kingdom (capital A with 12 soldiers, B with 4) and an AI village at E; the leader stands between them. */
    static VillageFaction kingdom(TestServer s) {
        VillageFaction f = Villages.playerVillage(s, "Kingdom", A, 12);
        // B is claimed for the kingdom before its soldiers are set up, and the panel then lists B
        // as the kingdom's own second village.
        VillageClaimIntegration.createVillageClaimAt(s.level(), f, B);
        Villages.aiVillage(s, B, 4);
        Villages.aiVillage(s, E, 1);
        s.run("move 96 64 96");
        return f;
    }

    static Marker marker(BlockPos near) {
        // Takes the first marker whose centre compares below 24 * 24 = 576 against the block, and
        // throws if none does.
        return VrClient.markers.markers.stream().filter(m -> m.center().m_123331_(near) < 24 * 24).findFirst().orElseThrow();
    }

    static String xz(BlockPos p) {
        // Writes x and z as "x, z", the form the screen uses after "Cursor" and "at".
        return p.m_123341_() + ", " + p.m_123343_();
    }

    /** Jumps the map cursor to the marker near a centre. */
    static void cursorTo(TestServer s, BlockPos near) {
        String at = "Cursor " + xz(marker(near).center()) + " ";
        // Three presses are enough to cycle through the three markers the kingdom setup creates.
        for (int i = 0; i < 3 && !s.run("screen").contains(at); i++) press(s, "»");
        assertTrue(s.run("screen").contains(at), at);
    }

    static String said(ServerPlayer p) {
        // Order replies go to chat, so the last message the player received is the answer to the
        // last press.
        return p.receivedMessages().get(p.receivedMessages().size() - 1).getString();
    }

    static int members(TestServer s, VillageFaction f, BlockPos c) {
        // Counts the soldiers of the faction's NPC group found within 24 blocks of c.
        return VillageNPCGroupManager.findVillageGroupNear(s.level(), f.id, c, 24).members.size();
    }

    @Test
    void leaderSeesItsRealmAndCommandsFromTheMap(@TempDir Path dir) {
        try (TestServer s = new TestServer(dir.resolve("w"))) {
            VillageFaction f = kingdom(s);
            // Odd values for economy and expansion points, stone and iron, so each can be found in
            // the panel's summary lines.
            f.economyPoints = 7;
            f.expansionPoints = VRConfig.COMMON.EXPANSION_COST.get() + 5;
            VillageMaterialStock.add(s.level(), f, ResourceFamily.STONE, 30);
            f.oreCounts.put("iron", 4);
            s.run("/vr");
            String shown = s.run("screen");
            assertTrue(shown.contains("\nVillages 2 · Economy 7 · Expansion " + f.expansionPoints + "\n"), shown);
            assertTrue(shown.contains(" · Stone " + VillageMaterialStock.get(f, ResourceFamily.STONE) + " · "));
            assertTrue(shown.contains("\nEquipment: iron 4\n"));
            // Each marker line holds " recruits at ", so splitting yields one more part than there
            // are markers.
            assertEquals(3, shown.split(" recruits at ").length - 1, "three markers");
            assertTrue(shown.contains("own " + f.id + " (capital) 12 recruits at " + xz(marker(A).center()) + "\n"));
            assertTrue(shown.contains("own " + f.id + " " + marker(B).count() + " recruits at " + xz(marker(B).center()) + "\n"));
            assertTrue(shown.contains("neutral " + marker(E).factionId() + " "));
            String enemy = marker(E).factionId();

            cursorTo(s, A);
            press(s, "Source = cursor");
            cursorTo(s, B);
            // From A's 12 soldiers, 5 move to B: A keeps 7 and B's 4 become 9.
            press(s, "Move troops");
            assertEquals("5 soldiers are on their way.", said(s.player));
            assertEquals(7, members(s, f, A));
            assertEquals(9, members(s, f, B));

            cursorTo(s, E);
            press(s, "Attack");
            assertEquals("Your soldiers march on " + enemy + ".", said(s.player));
            // Three soldiers within 48 of A now target E's centre.
            assertEquals(3, s.level().m_6443_(RecruitEntity.class, new AABB(A).m_82400_(48),
                    r -> marker(E).center().equals(AttackGroupManager.targetOf(r))).size(), "all spare soldiers march");
            assertTrue(s.run("screen").contains("enemy " + enemy + " "), "war is declared; the map shows it");
            assertEquals(DiplomacyStatus.ENEMY, FactionEvents.recruitsDiplomacyManager.getRelation(enemy, f.id));

            VRConfig.COMMON.EXPANSION_MIN_DISTANCE.set(64);
            // Seven presses of E move the cursor east of E's marker. The pending target lands 112
            // blocks east of E's centre, so each press steps 16 blocks.
            for (int i = 0; i < 7; i++) press(s, "E");
            press(s, "Build village");
            assertTrue(said(s.player).startsWith("Settlers dispatched"), said(s.player));
            // The expansion cost was paid out of cost + 5 points, leaving 5.
            assertEquals(5, f.expansionPoints, "paid");
            assertEquals(marker(E).center().m_7918_(112, 0, 0).m_123341_(), VillageExpansionData.get(s.level()).pending.get(0).target.m_123341_());

            cursorTo(s, B);
            press(s, "Teleport");
            BlockPos at = s.player.m_20183_(), c = marker(B).center();
            // Only x and z are checked exactly; y need only be at least 64.
            assertTrue(at.m_123341_() == c.m_123341_() && at.m_123343_() == c.m_123343_() && at.m_123342_() >= 64, "on the ground at B: " + at);
        }
    }

    @Test
    void ordersAgainstTheRulesAndNonLeadersAreRefused(@TempDir Path dir) {
        try (TestServer s = new TestServer(dir.resolve("w"))) {
            VillageFaction f = kingdom(s);
            s.run("/vr");
            String ai = marker(E).factionId();
            // Alliance is set both ways. Refresh reloads the panel, which then shows the AI
            // faction as allied.
            VRDiplomacy.setSymmetric(FactionEvents.recruitsDiplomacyManager, f.id, ai, DiplomacyStatus.ALLY, s.level());
            press(s, "Refresh");
            assertTrue(s.run("screen").contains("allied " + ai + " "));

            cursorTo(s, A);
            press(s, "Source = cursor");
            cursorTo(s, E);
            press(s, "Attack");
            assertEquals("You are allied with " + ai + ".", said(s.player));
            // No expansion points were given in this test, so Build village is refused.
            press(s, "Build village");
            assertTrue(said(s.player).startsWith("Not enough expansion funds"));
            press(s, "Teleport");
            assertEquals("You can only teleport to your own villages.", said(s.player));
            press(s, "Move troops");
            assertEquals("Both villages must be your own.", said(s.player));
            // Pressing "Source = cursor" with the cursor on E makes E, an allied village, the
            // source.
            press(s, "Source = cursor");
            cursorTo(s, B);
            press(s, "Attack");
            assertEquals("Attack from one of your own villages.", said(s.player));
            // Source and target are now both A, which has 12 soldiers, yet the move is refused.
            press(s, "Source = cursor");
            cursorTo(s, A);
            press(s, "Move troops");
            assertEquals("No soldiers can be spared (3 stay in every village).", said(s.player));
            // The refused orders changed nothing: A keeps its 12 soldiers and no expansion is
            // pending.
            assertEquals(12, members(s, f, A));
            assertTrue(VillageExpansionData.get(s.level()).pending.isEmpty());

            ServerPlayer member = Villages.member(s, "Member", "Kingdom");
            assertTrue(s.runAs(member, "/vr").contains("Only a faction leader can open the /vr panel."));
            // The member becomes leader while the first player's panel is still open, so the
            // server refuses the next order from it.
            FactionEvents.recruitsFactionManager.getFactionByStringID("Kingdom").setTeamLeaderID(member.m_20148_());
            press(s, "Teleport");
            assertEquals("Only the leader of a village faction can give orders.", said(s.player));
            // The player still stands at x 96, where the kingdom setup put it.
            assertEquals(96, s.player.m_20185_(), "nobody moved");
        }
    }
}
