/*
 * Checks when a tower spawner left by world generation may activate. While natural villages are
 * off it stays inert, whereas a spawner placed by /setblock gets a tower footprint at once. Once
 * natural villages are on, the generated spawner is activated remotely when its chunk loads again
 * without ticking, but only while the per-tick activation cap allows it.
 */
package com.example.villagerecruits.world;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.example.villagerecruits.ModBlocks;
import com.example.villagerecruits.TestServer;
import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.expansion.VillageSiteSpacing;
import com.example.villagerecruits.structures.TowerFootprint;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;

class RemoteTowerActivationTest {

    /**
     * Both settings are shared static config changed during the test, so restoring defaults keeps
     * other tests from inheriting false or a cap of 0 or 1.
     */
    @AfterEach
    void restore() {
        VRConfig.COMMON.NATURAL_VILLAGES_ENABLED.set(VRConfig.COMMON.NATURAL_VILLAGES_ENABLED.getDefault());
        VRConfig.COMMON.REMOTE_TOWER_MAX_PER_TICK.set(VRConfig.COMMON.REMOTE_TOWER_MAX_PER_TICK.getDefault());
    }

    @Test
    void aNaturalSpawnerWaitsForTheSwitchThenActivatesWhenItsChunkLoadsAgain(@TempDir Path dir) {
        try (TestServer s = new TestServer(dir.resolve("w"))) {
            int cx = 0, cz = 0; // the region's tower chunk, where world generation puts a spawner
            // Scans chunks until one qualifies; cz runs 0 to 33 and wrapping to 0 advances cx, so
            // (0, 33) is followed by (1, 0).
            while (!VillageSiteSpacing.isPotentialTowerChunk(s.level(), cx, cz)) {
                cz = (cz + 1) % 34;
                cx += cz == 0 ? 1 : 0;
            }
            // Block centre of the chunk, for example chunk (1, 3) gives x 24 and z 56.
            int x = cx * 16 + 8, z = cz * 16 + 8;
            // The manual spawner is 48 blocks, three chunks, east of the generated one, at the
            // same y and z.
            BlockPos at = new BlockPos(x, 64, z), manual = at.m_7918_(48, 0, 0);
            Block spawner = ModBlocks.TOWER_SPAWNER.get();
            VRConfig.COMMON.NATURAL_VILLAGES_ENABLED.set(false);
            s.run("move " + x + " 64 " + z);
            // Set directly in the level rather than by command, so it counts as generated, not
            // placed by a player.
            s.level().m_7731_(at, spawner.m_49966_(), 3); // generated, no player placed it
            s.run("/setblock " + manual.m_123341_() + " 64 " + z + " village_recruits:tower_spawner", "tick 20");
            assertEquals(spawner, s.level().m_8055_(at).m_60734_(), "a natural spawner stays inert");
            assertNotNull(TowerFootprint.of(manual), "a /setblock spawner counts as placed on purpose");

            VRConfig.COMMON.NATURAL_VILLAGES_ENABLED.set(true);
            // With a cap of 0 the reload cannot activate anything, so the unchanged block below is
            // due to the cap alone.
            VRConfig.COMMON.REMOTE_TOWER_MAX_PER_TICK.set(0);
            // Away, then back to 6 chunks off: the chunk loads again but does not tick.
            s.run("move " + (x + 400) + " 64 " + z, "move " + (x + 96) + " 64 " + z, "tick 20");
            assertEquals(spawner, s.level().m_8055_(at).m_60734_(), "no activations left this tick");
            assertNull(TowerFootprint.of(at));
            // Raising the cap to 1 lets the pending spawner activate during the next ticks without
            // the chunk loading again.
            VRConfig.COMMON.REMOTE_TOWER_MAX_PER_TICK.set(1);
            s.run("tick 20");
            assertNotNull(TowerFootprint.of(at), "activated remotely");
            assertNull(s.level().m_7702_(at), "the spawner is gone");
        }
    }
}
