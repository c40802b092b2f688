/*
 * Spawns a creeper on a test server and checks whether its blast removes the grass beneath it. The
 * creeper is provoked either by a recruit targeting it or by the player walking up to it. Blocks
 * are spared only in the recruit case, and only while CREEPER_BLOCK_DAMAGE_SUPPRESS is on. restore
 * turns the setting back on after each test.
 */
package com.example.villagerecruits.events;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.example.villagerecruits.TestServer;
import com.example.villagerecruits.config.VRConfig;
import com.talhanation.recruits.init.ModEntityTypes;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Creeper;

class CreeperBlockDamageGuardTest {

    @AfterEach
    void restore() {
        VRConfig.COMMON.CREEPER_BLOCK_DAMAGE_SUPPRESS.set(true);
    }

    /** A creeper next to a recruit that hits it, or to the player, explodes; true when the grass under it survived. */
    private static boolean blocksSurvive(TestServer s, boolean recruitTarget) {
        // Each case uses its own z, so the second test's two blasts do not share a spot.
        BlockPos at = new BlockPos(0, 64, recruitTarget ? 20 : 40);
        Creeper creeper = s.spawn(EntityType.CREEPER, at);
        if (recruitTarget) {
            // A recruit one block east is given the creeper as its target.
            s.spawn(ModEntityTypes.RECRUIT.get(), at.m_7918_(1, 0, 0)).m_6710_(creeper);
        } else {
            s.run("move 1.5 64 40.5");
        }
        s.tick(40);
        assertTrue(creeper.m_213877_(), "creeper exploded");
        return s.level().m_8055_(at.m_7495_()).m_60713_(net.minecraft.world.level.block.Blocks.f_50440_);
    }

    @Test
    void recruitProvokedBlastSparesBlocks(@TempDir Path dir) {
        try (TestServer s = new TestServer(dir.resolve("w"))) {
            assertTrue(blocksSurvive(s, true));
        }
    }

    @Test
    void unprovokedOrUnguardedBlastDestroysBlocks(@TempDir Path dir) {
        try (TestServer s = new TestServer(dir.resolve("w"))) {
            assertFalse(blocksSurvive(s, false));
            VRConfig.COMMON.CREEPER_BLOCK_DAMAGE_SUPPRESS.set(false);
            assertFalse(blocksSurvive(s, true));
        }
    }
}
