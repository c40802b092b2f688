package com.example.villagerecruits;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.EventBus;

class ServerStartTest {

    @Test
    void startCommandTickStopAndRestart(@TempDir Path dir) {
        Path world = dir.resolve("world");
        BlockPos pos = new BlockPos(3, 64, 3);
        try (TestServer s = new TestServer(world)) {
            assertTrue(((EventBus) MinecraftForge.EVENT_BUS).listenerCount() > 0, "mod subscribers registered");
            assertTrue(s.run("/setblock 3 64 3 stone").contains("Changed the block"));
            assertTrue(s.run("tick 5").contains("game time 5"));
            String err = s.run("/setblock x");
            assertTrue(err.contains("integer"), err);
            s.run("stop");
        }
        try (TestServer s = new TestServer(world)) {
            assertTrue(s.level().m_8055_(pos).m_60713_(Blocks.f_50069_));
            assertEquals(5, s.level().m_46467_());
        }
    }
}
