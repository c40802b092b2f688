/*
 * Drives one player-owned village through the faction commands a player types in chat, and checks
 * each reply against live state. One TestServer builds the village with Villages.playerVillage.
 * Each command then runs as the default player, and its text is compared with the faction fields
 * or managers it should change. Extra players made by Villages.member check the leader-only reply
 * and the reply to someone outside any faction. Every step shares the server and the faction k, so
 * later checks see earlier changes, such as the seven economy points.
 */
package com.example.villagerecruits.commands;

import static com.example.villagerecruits.commands.CommandUtil.xyz;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.example.villagerecruits.TestServer;
import com.example.villagerecruits.Villages;
import com.example.villagerecruits.economy.materials.PlayerStorageChest;
import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.network.VRQueries;
import com.example.villagerecruits.structures.workers.PlayerBuildConsent;

import net.minecraft.core.BlockPos;

/** The commands a player runs for his own faction's village: status, economy, points, build consent, storage. */
class FactionCommandsTest {

    @Test
    void aFactionLeaderInspectsAndRunsHisVillage(@TempDir Path dir) {
        try (TestServer s = new TestServer(dir.resolve("w"))) {
            VillageFaction k = Villages.playerVillage(s, "Kingdom", new BlockPos(0, 64, 12), 2);
            BlockPos c = k.center;
            String out = s.run("/village_status");
            // The recruit count is read back through VRQueries rather than fixed in the test, so
            // the status line must agree with that query for the same centre.
            assertTrue(out.contains("Village of Kingdom at " + xyz(c) + " (capital); centres in all: 1")
                    && out.contains("Recruits: " + VRQueries.countRecruitsAtCenter(s.level(), k.id, c) + " ("), out);

            assertTrue(s.run("/give_points economy 7").contains("Kingdom now has 7 economy and 0 expansion points."));
            assertEquals(7, k.economyPoints);
            // Only economy and expansion are accepted as kinds; any other word gets this reply.
            assertTrue(s.run("/give_points gold 7").contains("Kind must be economy or expansion."));
            assertTrue(s.run("/village_economy").contains("Economy of Kingdom: 7/" + VRConfig.COMMON.MAX_ECONOMY_POINTS.get()
                    + " economy points, 0/" + VRConfig.COMMON.EXPANSION_COST.get() + " expansion points; villages: 1"));

            String consent = "Autonomous building of the village at " + xyz(c) + " is ";
            assertTrue(s.run("/vrbuildconsent").contains(consent + "OFF."));
            // The reply goes from "OFF" to "now ON" to "already ON", so a repeated true must be
            // recognised rather than applied again.
            assertTrue(s.run("/vrbuildconsent true").contains(consent + "now ON."));
            assertTrue(PlayerBuildConsent.isEnabled(s.level(), c));
            assertTrue(s.run("/vrbuildconsent true").contains(consent + "already ON."));
            // Members other than the leader cannot change the setting; the reply says so.
            assertTrue(s.runAs(Villages.member(s, "Member", "Kingdom"), "/vrbuildconsent false")
                    .contains("Only your faction's leader decides on building."));

            // Places a chest at 2 64 2 and moves the player to 2 64 3 before /vrsetstorage; the
            // reply names that chest's position.
            s.run("/setblock 2 64 2 chest", "move 2 64 3");
            assertTrue(s.run("/vrsetstorage").contains("The container at 2 64 2 is now a storage chest of Kingdom's village at " + xyz(c)));
            // The chest is filed under the village centre's key, and looked up by a value derived
            // from the chest position.
            assertEquals(VillageFaction.centerKey(c), PlayerStorageChest.centerKeyOf(new BlockPos(2, 64, 2).m_121878_()));
            // Running the command again on the same chest is detected and reported rather than
            // registered twice.
            assertTrue(s.run("/vrsetstorage").contains("The container at 2 64 2 is already a storage chest of Kingdom."));

            assertTrue(s.runAs(Villages.member(s, "Plain", null), "/village_status").contains("You are not in a village faction."));
        }
    }
}
