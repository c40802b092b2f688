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

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.AABB;

/** J5: the /vr panel of a faction leader, its data and the orders given from its map. */
class VrPanelTest {

    static final BlockPos A = new BlockPos(40, 64, 40), B = new BlockPos(152, 64, 40), E = new BlockPos(40, 64, 152);

    @AfterEach
    void restore() {
        VRConfig.COMMON.EXPANSION_MIN_DISTANCE.set(VRConfig.COMMON.EXPANSION_MIN_DISTANCE.getDefault());
    }

    /** Kingdom (capital A with 12 soldiers, B with 4) and an AI village at E; the leader stands between them. */
    static VillageFaction kingdom(TestServer s) {
        VillageFaction f = Villages.playerVillage(s, "Kingdom", A, 12);
        VillageClaimIntegration.createVillageClaimAt(s.level(), f, B);
        Villages.aiVillage(s, B, 4);
        Villages.aiVillage(s, E, 1);
        s.run("move 96 64 96");
        return f;
    }

    static Marker marker(BlockPos near) {
        return VrClient.markers.markers.stream().filter(m -> m.center().m_123331_(near) < 24 * 24).findFirst().orElseThrow();
    }

    /** Jumps the map cursor to the marker near a centre. */
    static void cursorTo(BlockPos near) {
        VrPanelScreen p = assertInstanceOf(VrPanelScreen.class, Minecraft.m_91087_().f_91080_);
        for (int i = 0; i < 3 && !marker(near).center().equals(p.cursor()); i++) press("»");
        assertEquals(marker(near).center(), p.cursor());
    }

    static String said(ServerPlayer p) {
        return p.receivedMessages().get(p.receivedMessages().size() - 1).getString();
    }

    static int members(TestServer s, VillageFaction f, BlockPos c) {
        return VillageNPCGroupManager.findVillageGroupNear(s.level(), f.id, c, 24).members.size();
    }

    @Test
    void leaderSeesItsRealmAndCommandsFromTheMap(@TempDir Path dir) {
        try (TestServer s = new TestServer(dir.resolve("w"))) {
            VillageFaction f = kingdom(s);
            f.economyPoints = 7;
            f.expansionPoints = VRConfig.COMMON.EXPANSION_COST.get() + 5;
            VillageMaterialStock.add(s.level(), f, ResourceFamily.STONE, 30);
            f.oreCounts.put("iron", 4);
            s.run("/vr");
            assertEquals(2, VrClient.overview.villageCount);
            assertEquals(7, VrClient.overview.economyPoints);
            assertEquals(f.expansionPoints, VrClient.overview.expansionPoints);
            assertEquals(VillageMaterialStock.get(f, ResourceFamily.STONE), VrClient.materials.stone);
            assertEquals(4, VrClient.materials.equipment.get("iron"));
            assertEquals(3, VrClient.markers.markers.size());
            assertTrue(marker(A).relation() == 0 && marker(A).capital() && marker(A).count() == 12);
            assertTrue(marker(B).relation() == 0 && !marker(B).capital());
            assertEquals(2, marker(E).relation(), "neutral");
            String enemy = marker(E).factionId();

            cursorTo(A);
            press("Source = cursor");
            cursorTo(B);
            press("Move troops");
            assertEquals("5 soldiers are on their way.", said(s.player));
            assertEquals(7, members(s, f, A));
            assertEquals(9, members(s, f, B));

            cursorTo(E);
            press("Attack");
            assertEquals("Your soldiers march on " + enemy + ".", said(s.player));
            assertEquals(3, s.level().m_6443_(RecruitEntity.class, new AABB(A).m_82400_(48),
                    r -> marker(E).center().equals(AttackGroupManager.targetOf(r))).size(), "all spare soldiers march");
            assertEquals(1, marker(E).relation(), "war is declared; the map shows it");
            assertEquals(DiplomacyStatus.ENEMY, FactionEvents.recruitsDiplomacyManager.getRelation(enemy, f.id));

            VRConfig.COMMON.EXPANSION_MIN_DISTANCE.set(64);
            for (int i = 0; i < 7; i++) press("E");
            press("Build village");
            assertTrue(said(s.player).startsWith("Settlers dispatched"), said(s.player));
            assertEquals(5, f.expansionPoints, "paid");
            assertEquals(marker(E).center().m_7918_(112, 0, 0).m_123341_(), VillageExpansionData.get(s.level()).pending.get(0).target.m_123341_());

            cursorTo(B);
            press("Teleport");
            BlockPos at = s.player.m_20183_(), c = marker(B).center();
            assertTrue(at.m_123341_() == c.m_123341_() && at.m_123343_() == c.m_123343_() && at.m_123342_() >= 64, "on the ground at B: " + at);
        }
    }

    @Test
    void ordersAgainstTheRulesAndNonLeadersAreRefused(@TempDir Path dir) {
        try (TestServer s = new TestServer(dir.resolve("w"))) {
            VillageFaction f = kingdom(s);
            s.run("/vr");
            String ai = marker(E).factionId();
            VRDiplomacy.setSymmetric(FactionEvents.recruitsDiplomacyManager, f.id, ai, DiplomacyStatus.ALLY, s.level());
            press("Refresh");
            assertEquals(3, marker(E).relation(), "ally");

            cursorTo(A);
            press("Source = cursor");
            cursorTo(E);
            press("Attack");
            assertEquals("You are allied with " + ai + ".", said(s.player));
            press("Build village");
            assertTrue(said(s.player).startsWith("Not enough expansion funds"));
            press("Teleport");
            assertEquals("You can only teleport to your own villages.", said(s.player));
            press("Move troops");
            assertEquals("Both villages must be your own.", said(s.player));
            press("Source = cursor");
            cursorTo(B);
            press("Attack");
            assertEquals("Attack from one of your own villages.", said(s.player));
            press("Source = cursor");
            cursorTo(A);
            press("Move troops");
            assertEquals("No soldiers can be spared (3 stay in every village).", said(s.player));
            assertEquals(12, members(s, f, A));
            assertTrue(VillageExpansionData.get(s.level()).pending.isEmpty());

            ServerPlayer member = Villages.member(s, "Member", "Kingdom");
            assertTrue(s.runAs(member, "/vr").contains("Only a faction leader can open the /vr panel."));
            FactionEvents.recruitsFactionManager.getFactionByStringID("Kingdom").setTeamLeaderID(member.m_20148_());
            press("Teleport");
            assertEquals("Only the leader of a village faction can give orders.", said(s.player));
            assertEquals(96, s.player.m_20185_(), "nobody moved");
        }
    }
}
