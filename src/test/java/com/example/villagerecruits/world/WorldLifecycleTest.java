/*
 * Covers two lifecycle rules. With the pause option on, the managers stop running while no player
 * is online; the profiler's call counts serve as the tick counter for this. Village data saved in
 * world a (storage chest, chest permissions, an AI village's spawn zone and works) returns when a
 * is reopened. World b, opened in between, sees none of it.
 */
package com.example.villagerecruits.world;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.example.villagerecruits.TestServer;
import com.example.villagerecruits.Villages;
import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.profiler.VRProfiler;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;

class WorldLifecycleTest {

    /**
     * Restores the shared pause setting and turns off the profiler that
     * managersPauseWithoutPlayers turns on.
     */
    @AfterEach
    void restore() {
        VRConfig.COMMON.PAUSE_WHEN_NO_PLAYERS_ONLINE.set(VRConfig.COMMON.PAUSE_WHEN_NO_PLAYERS_ONLINE.getDefault());
        VRProfiler.setEnabled(false);
    }

    /** Calls of a section in the profiler's report. */
    static int calls(String section) {
        // A report line such as "MobSpawnProtection 0.12 ms/tick ... 1220 calls" yields 1220; the
        // section name is quoted, so any regex characters in it match literally.
        Matcher m = Pattern.compile("^" + Pattern.quote(section) + " +[\\d.]+ ms/tick.* (\\d+) calls$", Pattern.MULTILINE)
                .matcher(String.join("\n", VRProfiler.report()));
        // A section missing from the report counts as 0 calls rather than failing.
        return m.find() ? Integer.parseInt(m.group(1)) : 0;
    }

    @Test
    void managersPauseWithoutPlayers(@TempDir Path dir) {
        try (TestServer s = new TestServer(dir.resolve("w"))) {
            // Profiling starts before the 1200 ticks, so they are counted along with the 20 that
            // follow.
            s.run("/vrprofiler", "tick 1200");
            VRConfig.COMMON.PAUSE_WHEN_NO_PLAYERS_ONLINE.set(true);
            s.tick(20);
            // 1200 + 20 ticks with a player online, one call each.
            assertEquals(1220, calls("MobSpawnProtection"), "a player is online");
            s.run("logout Tester");
            s.tick(20);
            // Still 1220 after 20 more ticks, so no call ran after the logout.
            assertEquals(1220, calls("MobSpawnProtection"), "paused");
        }
    }

    @Test
    void loadingRestoresVillageDataAndASecondWorldStartsClean(@TempDir Path dir) {
        try (TestServer s = new TestServer(dir.resolve("a"))) {
            Villages.playerVillage(s, "Reds", new BlockPos(0, 64, 40), 1);
            ServerPlayer member = Villages.member(s, "Other", "Reds");
            Villages.member(s, "Third", "Reds");
            // The chest becomes the village storage and only Other gets chest permission; Third,
            // also a member, gets none.
            s.run("/setblock 2 64 42 chest", "move 2 64 41", "/vrsetstorage",
                    "/village_leader chestperm " + member.m_20148_() + " true", "move 0 64 -90");
            Villages.aiVillage(s, new BlockPos(0, 64, -100), 2);
            assertTrue(s.run("tick 400", "/setblock 6 64 -101 chest", "useblock 6 64 -101").contains("AI village's"),
                    "its first road is built by then");
        }
        try (TestServer s = new TestServer(dir.resolve("b"))) {
            // World b uses other coordinates than the AI village, and a creeper still spawns at
            // this spot.
            assertNotNull(s.level().spawnNaturally(EntityType.CREEPER, 10, 50), "no spawn zones of the other world");
            assertTrue(s.run("move 0 64 -90", "break 6 63 -101").contains("Broke"), "no works of the other world");
        }
        // Reopens world a from the same folder, so its saved state must be loaded again.
        try (TestServer s = new TestServer(dir.resolve("a"))) {
            // Near the AI village at z -100 the spawn zone blocks the creeper again after the
            // reload.
            assertNull(s.level().spawnNaturally(EntityType.CREEPER, 10, -90));
            s.run("move 2 64 41");
            // The chest permission survived the reload: Other may open the storage while Third is
            // refused.
            assertTrue(s.run("as Other useblock 2 64 42").contains("Opened container"));
            assertTrue(s.run("as Third useblock 2 64 42").contains("Nothing happens"));
        }
    }
}
