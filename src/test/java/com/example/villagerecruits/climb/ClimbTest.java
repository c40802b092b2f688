/*
 * Checks that a soldier climbs a three-high wall on ladders to reach an enemy behind it, and that
 * the ladders are removed after their lifetime. ladders counts such blocks in the box x 4 to 16, y
 * 64 to 67, z 18 to 22 around the wall at z 20. The lifetime config is set to 3 for the test and
 * reset after it.
 */
package com.example.villagerecruits.climb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.example.villagerecruits.TestServer;
import com.example.villagerecruits.Villages;
import com.example.villagerecruits.config.VRConfig;
import com.talhanation.recruits.entities.RecruitEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;

class ClimbTest {

    @AfterEach
    void restore() {
        VRConfig.COMMON.CLIMB_LADDER_LIFETIME.set(VRConfig.COMMON.CLIMB_LADDER_LIFETIME.getDefault());
    }

    static int ladders(TestServer s) {
        int n = 0;
        for (int x = 4; x <= 16; x++) for (int y = 64; y <= 67; y++) for (int z = 18; z <= 22; z++) {
            if (s.level().m_8055_(new BlockPos(x, y, z)).m_60713_(Blocks.f_50155_)) n++;
        }
        return n;
    }

    @Test
    void soldierLaddersOverAWallToItsEnemyAndTheLaddersAreSwept(@TempDir Path dir) {
        try (TestServer s = new TestServer(dir.resolve("w"))) {
            RecruitEntity r = Villages.aiVillage(s, new BlockPos(0, 64, 12), 1).get(0);
            // A lifetime of 3 lets the ladders disappear within the later 100-tick wait, as the
            // last assert expects.
            VRConfig.COMMON.CLIMB_LADDER_LIFETIME.set(3);
            s.run("move 0 64 12", "tick 20");
            // A wall three blocks high, off the roads of the starting cross, with the enemy behind it.
            for (int x = 4; x <= 16; x++) for (int y = 64; y <= 66; y++) s.run("/setblock " + x + " " + y + " 20 stone");
            // The enemy stands at z 24, four blocks behind the wall.
            s.run("/summon minecraft:creeper 10 64 24");
            // Up to 100 single ticks, stopping once the soldier is past 21, one block beyond the
            // wall at z 20.
            for (int t = 0; t < 100 && r.m_20189_() < 21; t++) s.tick(1);
            assertTrue(r.m_20189_() > 21, "over the wall: " + r.m_20182_());
            assertTrue(ladders(s) >= 2, "ladders on the wall face, kept for their lifetime");
            s.tick(100);
            // The soldier's measure to its target must be below 9 once it has reached the enemy.
            assertTrue(r.m_20280_(r.m_5448_()) < 9, "at the enemy behind the wall");
            assertEquals(0, ladders(s), "then they are swept");
        }
    }
}
