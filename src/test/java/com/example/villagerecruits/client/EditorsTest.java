package com.example.villagerecruits.client;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.List;
import java.util.function.Supplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.example.villagerecruits.*;
import com.example.villagerecruits.faction.*;
import com.example.villagerecruits.network.*;
import com.example.villagerecruits.structures.cityplan.CityPlanManager;
import com.example.villagerecruits.structures.workers.*;
import com.talhanation.recruits.FactionEvents;
import com.talhanation.recruits.entities.RecruitEntity;
import com.talhanation.recruits.world.*;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.*;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.AABB;

/** J6 and J7: the operators' faction editor (/vrfaction) and structure-cost editor (/vrstructure). */
class EditorsTest {

    static final BlockPos A = new BlockPos(40, 64, 40), B = new BlockPos(40, 64, -72);

    @AfterEach
    void release() {
        Screen.shiftDown = false;
    }

    static Screen screen() {
        return Minecraft.m_91087_().f_91080_;
    }

    static void press(String label) {
        Button b = screen().findButton(label);
        assertNotNull(b, label);
        b.onPress();
    }

    static void type(String text) {
        screen().getWidgets().stream().filter(w -> w instanceof EditBox).map(w -> (EditBox) w).findFirst().orElseThrow().m_94144_(text);
    }

    /** Presses » until the editor has picked the wanted entry. */
    static void pick(Supplier<String> selected, String want) {
        for (int i = 0; i < 30 && !want.equals(selected.get()); i++) press("»");
        assertEquals(want, selected.get());
    }

    static List<RecruitsClaim> claims(TestServer s, String id) {
        return RecruitsClaimSaveData.get(s.level()).getAllClaims().stream().filter(c -> id.equals(c.getOwnerFactionStringID())).toList();
    }

    static String factionAt(TestServer s, BlockPos block) {
        return VillageFactionManager.getFactionOfRecruit(s.level(), Villages.aiVillage(s, block, 2).get(0));
    }

    @Test
    void operatorRenamesRepointsAndDeletesFactions(@TempDir Path dir) {
        Path world = dir.resolve("w");
        String kept, gone, color;
        try (TestServer s = new TestServer(world)) {
            kept = factionAt(s, A);
            gone = factionAt(s, B);
            VillageFaction f = VillageFactionManager.getFaction(kept);
            s.server.saveAll(); // an autosave: only a later change makes the data dirty again
            s.run("/vrfaction");
            FactionEditorScreen ed = assertInstanceOf(FactionEditorScreen.class, screen());
            assertEquals(List.of(gone, kept).stream().sorted().toList(), VrClient.factions.rows.stream().map(r -> r.id()).toList());
            pick(() -> ed.selected().id(), kept);
            type("Northwatch");
            press("Economy +10");
            press("Economy +10");
            Screen.shiftDown = true;
            press("Expansion +10");
            assertEquals(s.level().m_6188_().m_83489_(kept).getColor().name(), ed.color(), "the editor shows the team's colour");
            press("Colour »");
            press("Type »");
            color = ed.color();
            assertNotEquals(ed.selected().color(), color);
            assertEquals("bandits", ed.type(), "a plain village steps from normal to the first type");
            int economy = f.economyPoints + 20, expansion = f.expansionPoints + 100;
            press("Save");
            assertTrue(VrClient.result.ok, VrClient.result.message);
            assertEquals("Northwatch", f.specialName);
            assertEquals(economy, f.economyPoints);
            assertEquals(expansion, f.expansionPoints, "Shift steps by 100");
            assertEquals(List.of("Northwatch"), claims(s, kept).stream().map(RecruitsClaim::getName).toList());
            assertEquals("Northwatch", ed.selected().name(), "the editor shows the saved faction");
            assertEquals(List.of(color, color, "bandits"), List.of(s.level().m_6188_().m_83489_(kept).getColor().name(), ed.selected().color(), f.specialType));
            assertEquals(ChatFormatting.valueOf(color).m_126665_(), FactionEvents.recruitsFactionManager.getFactionByStringID(kept).getTeamColor());
            VRNetwork.CHANNEL.sendToServer(new C2SSaveFaction(kept, "", "BOLD", "pirates", 0, 0));
            assertEquals("Unknown colour or type.", VrClient.result.message);
        }
        try (TestServer s = new TestServer(world)) {
            assertEquals("Northwatch", VillageFactionManager.getFaction(kept).specialName, "saved with the world");
            assertEquals(List.of(color, "bandits"), List.of(s.level().m_6188_().m_83489_(kept).getColor().name(), VillageFactionManager.getFaction(kept).specialType));
            assertEquals(ChatFormatting.valueOf(color).m_126665_(), FactionEvents.recruitsFactionManager.getFactionByStringID(kept).getTeamColor());
            s.run("move 40 64 400", "/vrfaction"); // its soldiers are not loaded
            FactionEditorScreen ed = assertInstanceOf(FactionEditorScreen.class, screen());
            pick(() -> ed.selected().id(), gone);
            press("Delete");
            assertEquals("Deleted " + gone + ".", VrClient.result.message);
            assertNull(VillageFactionManager.getFaction(gone));
            assertTrue(claims(s, gone).isEmpty());
            assertNull(s.level().m_6188_().m_83489_(gone));
            assertEquals(List.of(kept), VrClient.factions.rows.stream().map(r -> r.id()).toList());
        }
        try (TestServer s = new TestServer(world)) {
            s.run("move 40 64 -72", "tick 100");
            assertNull(VillageFactionManager.getFaction(gone), "its soldiers, loaded again, do not bring it back");
            assertTrue(s.level().m_45976_(RecruitEntity.class, new AABB(B).m_82400_(16)).isEmpty());
        }
    }

    @Test
    void operatorSavesASelectionAndTheBuildersBuildIt(@TempDir Path dir) {
        String small = WorkerStructureProvider.SMALL_HOUSE;
        S2CStructureEditorData.Row saved;
        try (TestServer s = new TestServer(dir.resolve("w"))) {
            s.run("/setblock 10 64 10 stone", "/setblock 11 64 10 oak_planks", "/setblock 12 64 10 stone", "/setblock 11 65 10 cobblestone");
            s.run("/vrstructure");
            StructureEditorScreen ed = assertInstanceOf(StructureEditorScreen.class, screen());
            assertTrue(ed.selected().key().equals(small) && ed.selected().units() > 0 && ed.selected().verified() && !ed.selected().saved());
            press("Delete");
            assertEquals("Only saved structures can be deleted.", VrClient.result.message);

            s.run("move 10 64 10");
            press("Corner A here");
            s.run("move 12 65 10");
            press("Corner B here");
            assertEquals("10 64 10 to 12 65 10", VrClient.structures.selection);
            saved = new S2CStructureEditorData.Row(small, true, true, VrClient.structures.selectionUnits, VrClient.structures.selectionPoints);
            assertTrue(saved.units() > 0 && saved.units() != ed.selected().units());
            press("Save");
            assertEquals("Give the structure a name.", VrClient.result.message);
            type(small);
            press("Save");
            assertEquals("Saved " + small + " (4 blocks).", VrClient.result.message);
            assertFalse(ed.selected().verified(), "no door: the check fails it");
            press("Verify");
            assertTrue(VrClient.result.ok, VrClient.result.message);
            assertEquals(saved, ed.selected(), "the saved cost, verified by the operator");

            // A plot of an unknown structure falls back to the first verified one: the saved small house.
            VillageFaction f = VillageFactionManager.getFaction(factionAt(s, A));
            f.economyPoints = 200;
            CityPlanManager.ensurePlan(s.level(), f, f.center).plots.get(0).structureKey = "vr_worker:gone";
            int stock = f.materials.values().stream().mapToInt(i -> i).sum();
            for (int t = 0; t < 300 && VillageBuilderManager.WORKER_JOBS.get(f.center) == null; t += 20) s.tick(20);
            assertEquals(small, VillageBuilderManager.WORKER_JOBS.get(f.center).structureKey);
            assertEquals(List.of(stock - saved.units(), 200 - saved.points()), List.of(f.materials.values().stream().mapToInt(i -> i).sum(), f.economyPoints));
            s.run("move 40 64 40", "/vrbuildfast");
            same(s, new BlockPos(64, 64, 30));

            type("hut");
            press("Save");
            pick(() -> ed.selected().key(), "hut");
            assertEquals(saved.units(), ed.selected().units());
            s.run("move 30 64 30");
            press("Place");
            same(s, new BlockPos(29, 64, 32));
            press("Delete");
            assertEquals("Deleted hut.", VrClient.result.message);
            assertTrue(VrClient.structures.rows.stream().noneMatch(r -> r.key().equals("hut")));
        }
        try (TestServer s = new TestServer(dir.resolve("w"))) {
            s.run("/vrstructure");
            assertEquals(saved, VrClient.structures.rows.get(0), "kept with the world");
        }
        try (TestServer s = new TestServer(dir.resolve("w2"))) {
            s.run("/vrstructure");
            assertFalse(VrClient.structures.rows.get(0).saved() || VrClient.structures.rows.get(0).units() == saved.units(), "not in another world");
        }
    }

    /** The selected blocks (10 64 10 to 12 65 10) stand at the corner. */
    static void same(TestServer s, BlockPos corner) {
        for (int x = 0; x < 3; x++) for (int y = 0; y < 2; y++) {
            assertEquals(s.level().m_8055_(new BlockPos(10 + x, 64 + y, 10)), s.level().m_8055_(corner.m_7918_(x, y, 0)));
        }
    }

    @Test
    void editorsAreForOperatorsOnly(@TempDir Path dir) {
        try (TestServer s = new TestServer(dir.resolve("w"))) {
            String id = factionAt(s, A);
            ServerPlayer member = Villages.member(s, "Member", null);
            assertTrue(s.runAs(member, "/vrfaction", "/vrstructure").matches("(?s).*Unknown command 'vrfaction'.*Unknown command 'vrstructure'.*"));

            s.run("/vrfaction");
            type("x".repeat(33));
            press("Save");
            assertEquals("Names are 32 characters at most.", VrClient.result.message);
            s.player.setPermissionLevel(0);
            type("Usurped");
            press("Save");
            press("Delete");
            assertEquals("Only operators can use the editors.", VrClient.result.message);
            assertNull(VillageFactionManager.getFaction(id).specialName);
        }
    }
}
