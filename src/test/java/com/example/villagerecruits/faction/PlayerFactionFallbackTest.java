/*
 * Checks that when a player faction's leader leaves, leadership passes to the remaining member.
 * The new leader is told this in a message that also gives the faction's village count. The test
 * player founds Red with one village, Bob joins, and the founder then leaves from the console.
 */
package com.example.villagerecruits.faction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.example.villagerecruits.TestServer;
import com.example.villagerecruits.Villages;
import com.talhanation.recruits.FactionEvents;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;

class PlayerFactionFallbackTest {

    @Test
    void aLeaderLeavingHandsTheFactionAndItsVillageToAMember(@TempDir Path dir) {
        try (TestServer s = new TestServer(dir.resolve("w"))) {
            Villages.playerVillage(s, "Red", new BlockPos(0, 64, 12), 1);
            ServerPlayer bob = s.player("Bob");
            assertTrue(s.runAs(bob, "/recruits join Red").contains("You joined the faction Red"));
            String out = s.run("/recruits leave");
            // The whole message is passed as the failure text, so a wording mismatch shows what
            // was actually sent.
            assertTrue(out.contains("[Bob] [Red] Your previous leader has left — you are now the leader. Its 1 village(s)"), out);
            assertEquals(bob.m_20148_(), FactionEvents.recruitsFactionManager.getFactionByStringID("Red").getTeamLeaderUUID());
            // The leaver ends up with no team at all.
            assertNull(s.player.m_5647_());
        }
    }
}
