/*
 * Drives the two operator editors through a TestServer console. Commands open a screen, "press"
 * and "type" act on its widgets, and the tests read the screen text back with plain and regex
 * matches. The press, pick and shown helpers are also used by VrPanelTest. Some tests open the
 * same temp-dir world path in a new TestServer to show that edits were saved with the world.
 * Screen.shiftDown is static, so it is reset after every test.
 */
package com.example.villagerecruits.client;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.AABB;

/** The operators' faction editor (/vrfaction) and structure-cost editor (/vrstructure). */
class EditorsTest {

    /**
     * A and B are the centres of two AI villages 112 blocks apart along z. The faction test keeps
     * one of their factions and deletes the other.
     */
    static final BlockPos A = new BlockPos(40, 64, 40), B = new BlockPos(40, 64, -72);

    @AfterEach
    void release() {
        // Shift is static state read by the editor's step buttons. If a test fails while holding
        // it, later "+10" presses in other tests would step by 100.
        Screen.shiftDown = false;
    }

    /** Presses a button of the open screen from the console. */
    static void press(TestServer s, String label) {
        // A press that worked is answered with "Pressed <label>". The whole reply is the failure
        // message, so a missing button shows what the console said.
        String out = s.run("press " + label);
        assertTrue(out.startsWith("Pressed " + label), out);
    }

    /** Presses » until the screen shows the wanted entry picked. */
    static void pick(TestServer s, String want) {
        // Stops after 30 presses, so an entry that never appears fails the assert below instead of
        // looping. The trailing space keeps "hut" from matching a longer name that starts with it.
        for (int i = 0; i < 30 && !s.run("screen").contains(": " + want + " "); i++) press(s, "»");
        assertTrue(s.run("screen").contains(": " + want + " "), want);
    }

    /** The part of the open screen's text that the regex's group matches. */
    static String shown(TestServer s, String regex) {
        // The regex is searched anywhere in the screen dump and only its first match counts.
        // Callers must give it exactly one capturing group.
        Matcher m = Pattern.compile(regex).matcher(s.run("screen"));
        assertTrue(m.find(), regex);
        return m.group(1);
    }

    static List<RecruitsClaim> claims(TestServer s, String id) {
        // Reads the saved claim data directly and keeps the claims whose owner string ID equals
        // id. Renames and deletions are thus checked in the data, not only on screen.
        return RecruitsClaimSaveData.get(s.level()).getAllClaims().stream().filter(c -> id.equals(c.getOwnerFactionStringID())).toList();
    }

    static String factionAt(TestServer s, BlockPos block) {
        // Sets up an AI village with two soldiers at the block and returns the faction of its
        // first soldier. This is how the tests learn the generated faction IDs.
        return VillageFactionManager.getFactionOfRecruit(s.level(), Villages.aiVillage(s, block, 2).get(0));
    }

    @Test
    void operatorRenamesRepointsAndDeletesFactions(@TempDir Path dir) {
        // Three servers open this same path in turn, so each later one sees what the earlier one
        // saved.
        Path world = dir.resolve("w");
        String kept, gone, color;
        try (TestServer s = new TestServer(world)) {
            kept = factionAt(s, A);
            gone = factionAt(s, B);
            VillageFaction f = VillageFactionManager.getFaction(kept);
            s.server.saveAll(); // an autosave: only a later change makes the data dirty again
            s.run("/vrfaction");
            assertTrue(s.run("screen").startsWith("FactionEditorScreen: Faction Editor\n"));
            // The editor lists factions sorted by ID, so the expected list is both IDs sorted the
            // same way.
            assertEquals(List.of(gone, kept).stream().sorted().toList(), VrClient.factions.rows.stream().map(r -> r.id()).toList());
            pick(s, kept);
            s.run("type Northwatch");
            // Two Economy presses add 20. The Expansion press below, made with Shift held, adds
            // 100, as the asserts after Save check.
            press(s, "Economy +10");
            press(s, "Economy +10");
            Screen.shiftDown = true;
            press(s, "Expansion +10");
            // Before any change, the colour the editor shows must equal the team colour the level
            // holds for the faction.
            assertEquals(s.level().m_6188_().m_83489_(kept).getColor().name(), shown(s, "Colour (\\w+) ·"), "the editor shows the team's colour");
            press(s, "Colour »");
            press(s, "Type »");
            // The next colour after "Colour »" is read back from the screen, since the test does
            // not fix which colour follows.
            color = shown(s, "Colour (\\w+) ·");
            assertNotEquals(s.level().m_6188_().m_83489_(kept).getColor().name(), color);
            assertEquals("bandits", shown(s, "Type (\\S+) ·"), "a plain village steps from normal to the first type");
            // The expected totals come from the live faction object before Save, because Save
            // updates that same object.
            int economy = f.economyPoints + 20, expansion = f.expansionPoints + 100;
            press(s, "Save");
            assertTrue(s.run("screen").contains("\nSaved " + kept + ".\n"));
            assertEquals("Northwatch", f.specialName);
            assertEquals(economy, f.economyPoints);
            assertEquals(expansion, f.expansionPoints, "Shift steps by 100");
            // The rename reaches the faction's claims too. The one-element list shows the faction
            // holds exactly one claim.
            assertEquals(List.of("Northwatch"), claims(s, kept).stream().map(RecruitsClaim::getName).toList());
            assertTrue(s.run("screen").contains("text field Name: Northwatch\n"), "the editor shows the saved faction");
            // After Save the new colour agrees in the level's team and on the editor, and the
            // special type is stored as bandits.
            assertEquals(List.of(color, color, "bandits"), List.of(s.level().m_6188_().m_83489_(kept).getColor().name(), shown(s, "Colour (\\w+) ·"), f.specialType));
            // The recruits faction keeps its own numeric team colour, which must equal the value
            // the chosen ChatFormatting gives.
            assertEquals(ChatFormatting.valueOf(color).m_126665_(), FactionEvents.recruitsFactionManager.getFactionByStringID(kept).getTeamColor());
            // A hand-built packet with BOLD, a format rather than a colour, and the type pirates.
            // The server reports the error on the open screen instead of applying it.
            VRNetwork.CHANNEL.sendToServer(new C2SSaveFaction(kept, "", "BOLD", "pirates", 0, 0));
            assertTrue(s.run("screen").contains("\nUnknown colour or type.\n"));
        }
        // A second server on the same world: the rename, colour and type must have been saved with
        // it.
        try (TestServer s = new TestServer(world)) {
            assertEquals("Northwatch", VillageFactionManager.getFaction(kept).specialName, "saved with the world");
            assertEquals(List.of(color, "bandits"), List.of(s.level().m_6188_().m_83489_(kept).getColor().name(), VillageFactionManager.getFaction(kept).specialType));
            assertEquals(ChatFormatting.valueOf(color).m_126665_(), FactionEvents.recruitsFactionManager.getFactionByStringID(kept).getTeamColor());
            // At 400 blocks away the soldiers of the faction at B are not loaded, so the deletion
            // is done on data alone.
            s.run("move 40 64 400", "/vrfaction"); // its soldiers are not loaded
            pick(s, gone);
            press(s, "Delete");
            assertTrue(s.run("screen").contains("\nDeleted " + gone + ".\n"));
            assertNull(VillageFactionManager.getFaction(gone));
            assertTrue(claims(s, gone).isEmpty());
            assertNull(s.level().m_6188_().m_83489_(gone));
            // Only the kept faction is left, so the picker counts 1/1 and shows it.
            assertTrue(s.run("screen").contains("Faction 1/1: " + kept + " "));
        }
        try (TestServer s = new TestServer(world)) {
            // Walking back to B and ticking loads the deleted faction's chunks. The faction must
            // stay gone, and no recruits may remain within 16 of B.
            s.run("move 40 64 -72", "tick 100");
            assertNull(VillageFactionManager.getFaction(gone), "its soldiers, loaded again, do not bring it back");
            assertTrue(s.level().m_45976_(RecruitEntity.class, new AABB(B).m_82400_(16)).isEmpty());
        }
    }

    @Test
    void operatorSavesASelectionAndTheBuildersBuildIt(@TempDir Path dir) {
        String small = WorkerStructureProvider.SMALL_HOUSE, cost;
        int units;
        try (TestServer s = new TestServer(dir.resolve("w"))) {
            // Four blocks in the 3 by 2 box from 10 64 10 to 12 65 10; the other two positions are
            // left untouched. The save later reports "(4 blocks)".
            s.run("/setblock 10 64 10 stone", "/setblock 11 64 10 oak_planks", "/setblock 12 64 10 stone", "/setblock 11 65 10 cobblestone");
            s.run("/vrstructure");
            assertTrue(s.run("screen").startsWith("StructureEditorScreen: Structure Costs\n"));
            // The built-in small house is listed first and verified. Its unit cost is kept to
            // compare with the selection and with a fresh world at the end.
            units = Integer.parseInt(shown(s, "Structure 1/\\d+: " + small + " \\(built in, verified\\) · (\\d+) units"));
            assertTrue(units > 0);
            // A built-in structure cannot be deleted, only a saved one.
            press(s, "Delete");
            assertTrue(s.run("screen").contains("\nOnly saved structures can be deleted.\n"));

            // Each corner is taken from the player's position when its button is pressed, so the
            // player is moved before each press.
            s.run("move 10 64 10");
            press(s, "Corner A here");
            s.run("move 12 65 10");
            press(s, "Corner B here");
            // The selection's cost, in the form "N units, M points", is kept as text to match
            // later screen lines.
            cost = shown(s, "Selection 10 64 10 to 12 65 10 · (\\d+ units, \\d+ points)");
            // paid[0] is the unit count and paid[1] the points, in the order the text gives them.
            int[] paid = Pattern.compile("\\d+").matcher(cost).results().mapToInt(r -> Integer.parseInt(r.group())).toArray();
            // A cost that differs from the built-in house shows later that the saved selection,
            // not the built-in one, is what gets charged.
            assertTrue(paid[0] > 0 && paid[0] != units);
            press(s, "Save");
            assertTrue(s.run("screen").contains("\nGive the structure a name.\n"));
            // Saving under the built-in key puts the selection in place of the small house.
            s.run("type " + small);
            press(s, "Save");
            assertTrue(s.run("screen").contains("\nSaved " + small + " (4 blocks).\n"));
            assertTrue(s.run("screen").contains(": " + small + " (saved, not verified) · " + cost), "no door: the check fails it");
            // Verify marks the structure verified on the operator's word even though the automatic
            // check failed it.
            press(s, "Verify");
            assertTrue(s.run("screen").contains("\n" + small + " is verified.\n"));
            assertTrue(s.run("screen").contains(": " + small + " (saved, verified) · " + cost), "the saved cost, verified by the operator");

            // A plot of an unknown structure falls back to the first verified one: the saved small house.
            VillageFaction f = VillageFactionManager.getFaction(factionAt(s, A));
            // The test later expects exactly paid[1] to be taken from these 200 points.
            f.economyPoints = 200;
            // Points the first plot of the city plan at a key with no structure, so the builders
            // have to fall back.
            CityPlanManager.ensurePlan(s.level(), f, f.center).plots.get(0).structureKey = "vr_worker:gone";
            // Sum of all material counts before the job starts, so the check below can show
            // exactly paid[0] units were taken.
            int stock = f.materials.values().stream().mapToInt(i -> i).sum();
            // Ticks in steps of 20, up to 300 ticks, until a worker job exists at the village
            // centre.
            for (int t = 0; t < 300 && VillageBuilderManager.WORKER_JOBS.get(f.center) == null; t += 20) s.tick(20);
            assertEquals(small, VillageBuilderManager.WORKER_JOBS.get(f.center).structureKey);
            assertEquals(List.of(stock - paid[0], 200 - paid[1]), List.of(f.materials.values().stream().mapToInt(i -> i).sum(), f.economyPoints));
            // Back at the village, /vrbuildfast completes the worksite at once so its blocks can
            // be compared.
            s.run("move 40 64 40", "/vrbuildfast");
            same(s, new BlockPos(64, 64, 30));

            // A second save of the same selection under the name hut, which starts out unverified.
            s.run("type hut");
            press(s, "Save");
            pick(s, "hut");
            assertTrue(s.run("screen").contains(": hut (saved, not verified) · " + cost));
            s.run("move 30 64 30");
            // With the player at 30 64 30, Place puts the copy's corner at 29 64 32, as the check
            // below expects.
            press(s, "Place");
            same(s, new BlockPos(29, 64, 32));
            press(s, "Delete");
            assertTrue(s.run("screen").contains("\nDeleted hut.\n"));
            // Delete also removes hut from the client's list of structure rows.
            assertTrue(VrClient.structures.rows.stream().noneMatch(r -> r.key().equals("hut")));
        }
        try (TestServer s = new TestServer(dir.resolve("w"))) {
            s.run("/vrstructure");
            assertTrue(s.run("screen").contains(": " + small + " (saved, verified) · " + cost), "kept with the world");
        }
        // A new world path: the saved house belongs to the first world only, so the built-in house
        // and its original cost show again.
        try (TestServer s = new TestServer(dir.resolve("w2"))) {
            s.run("/vrstructure");
            assertTrue(s.run("screen").contains(": " + small + " (built in, verified) · " + units + " units"), "not in another world");
        }
    }

    /** The selected blocks (10 64 10 to 12 65 10) stand at the corner. */
    static void same(TestServer s, BlockPos corner) {
        // Checks each of the six source positions (x 10 to 12, y 64 to 65, z 10) against the same
        // offset from the corner, so air must match air too.
        for (int x = 0; x < 3; x++) for (int y = 0; y < 2; y++) {
            assertEquals(s.level().m_8055_(new BlockPos(10 + x, 64 + y, 10)), s.level().m_8055_(corner.m_7918_(x, y, 0)));
        }
    }

    @Test
    void editorsAreForOperatorsOnly(@TempDir Path dir) {
        try (TestServer s = new TestServer(dir.resolve("w"))) {
            String id = factionAt(s, A);
            // A player that is not an operator. The null is where VrPanelTest passes a faction
            // name.
            ServerPlayer member = Villages.member(s, "Member", null);
            // (?s) lets .* cross lines, so both errors may appear anywhere in the joined output,
            // in this order. For this player neither command is known.
            assertTrue(s.runAs(member, "/vrfaction", "/vrstructure").matches("(?s).*Unknown command 'vrfaction'.*Unknown command 'vrstructure'.*"));

            s.run("/vrfaction");
            VRNetwork.CHANNEL.sendToServer(new C2SSaveFaction(id, "x".repeat(33), "WHITE", "normal", 0, 0)); // the name field takes 32 at most
            assertTrue(s.run("screen").contains("\nNames are 32 characters at most.\n"));
            // Permission is dropped while the editor stays open, so Save and Delete must be
            // refused by the server itself.
            s.player.setPermissionLevel(0);
            s.run("type Usurped");
            press(s, "Save");
            press(s, "Delete");
            assertTrue(s.run("screen").contains("\nOnly operators can use the editors.\n"));
            // The name typed after permission was lost was never applied.
            assertNull(VillageFactionManager.getFaction(id).specialName);
        }
    }
}
