/*
 * Places the tower_spawner block and checks what it does. On dry land with room, the block gives
 * way to a tower template centred on it, with its foundation filled, its chest registered as
 * village storage and its chunk marked as founded; a recruit spawned beside it joins a village
 * named from the spawner's position. A tower built far from the player keeps its chunks loaded for
 * a time and then lets them go. Over water, in a chunk already marked, or near an existing village
 * centre, the block is only removed; the chunk is still marked.
 */
package com.example.villagerecruits.blocks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.example.villagerecruits.TestServer;
import com.example.villagerecruits.Villages;
import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.data.VillageFactionSaveData;
import com.example.villagerecruits.economy.materials.PlayerStorageChest;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.structures.TowerFootprint;
import com.talhanation.recruits.entities.RecruitEntity;
import com.talhanation.recruits.init.ModEntityTypes;

import net.minecraft.core.BlockPos;
import net.minecraft.world.Container;
import net.minecraft.world.level.block.Blocks;

class TowerSpawnerTest {

    @AfterEach
    void restore() {
        // Tests change this static setting, so its default is restored after each one.
        VRConfig.COMMON.NATURAL_VILLAGES_ENABLED.set(VRConfig.COMMON.NATURAL_VILLAGES_ENABLED.getDefault());
    }

    @Test
    void aPlacedSpawnerBecomesAVillageTower(@TempDir Path dir) {
        try (TestServer s = new TestServer(dir.resolve("w"))) {
            // Shows a placed spawner builds even with natural villages turned off.
            VRConfig.COMMON.NATURAL_VILLAGES_ENABLED.set(false); // a player's spawner is deliberate
            BlockPos at = new BlockPos(20, 64, 20);
            // Breaking (18, 63, 18) and (18, 62, 18) leaves a hole under the template so the
            // foundation fill can be checked.
            s.run("break 18 63 18", "break 18 62 18", "place 20 64 20 village_recruits:tower_spawner", "tick 1");

            assertNull(s.level().m_7702_(at), "the spawner is gone");
            TowerFootprint.Print p = TowerFootprint.of(at);
            assertNotNull(p, "footprint recorded");
            // Integer division centres the template: a width of 9 gives minX 20 - 4 = 16, leaving
            // the spawner column in the middle.
            assertEquals(20 - p.sizeX() / 2, p.minX(), "template centred on the spawner");
            assertEquals(64, p.baseY(), "on the surface");
            assertEquals(Blocks.f_50493_, s.level().m_8055_(new BlockPos(18, 63, 18)).m_60734_(), "foundation filled");
            assertEquals(Blocks.f_50493_, s.level().m_8055_(new BlockPos(18, 62, 18)).m_60734_());
            // Chests are listed by the centre key of the spawner position; each stored long must
            // turn back into a position holding a container.
            Set<Long> chests = PlayerStorageChest.chestsOf(VillageFaction.centerKey(at));
            assertFalse(chests.isEmpty(), "the tower's chest is village storage");
            for (long c : chests) assertInstanceOf(Container.class, s.level().m_7702_(BlockPos.m_122022_(c)));
            // "1,1" is the chunk of block (20, 20), since 20 >> 4 = 1.
            assertTrue(VillageFactionSaveData.get(s.level()).generatedChunks.contains("1,1"));
            RecruitEntity r = s.spawn(ModEntityTypes.RECRUIT.get(), new BlockPos(24, 64, 24));
            // The team name is built from the spawner's x, y and z.
            assertEquals("village_20_64_20", r.m_5647_().m_5758_(), "the tower founds the village");
        }
    }

    @Test
    void aBuiltTowerDoesNotKeepItsLandLoaded(@TempDir Path dir) {
        try (TestServer s = new TestServer(dir.resolve("w"))) {
            // Block 400 lies in chunk 25 (400 >> 4), which the assertions below check.
            s.run("move 400 64 400", "place 400 64 400 village_recruits:tower_spawner", "tick 1");
            assertNotNull(TowerFootprint.of(new BlockPos(400, 64, 400)));
            s.run("move 0 64 0", "tick 100");
            // With the player back at the origin the chunk is still loaded 100 ticks later, and no
            // longer after 2400 more.
            assertTrue(s.level().m_7232_(25, 25), "held a while after the building");
            s.run("tick 2400");
            assertFalse(s.level().m_7232_(25, 25), "then let go with nobody near");
        }
    }

    @Test
    void overWaterInAFoundedChunkOrNearAVillageNothingIsBuilt(@TempDir Path dir) {
        try (TestServer s = new TestServer(dir.resolve("w"))) {
            Set<String> marked = VillageFactionSaveData.get(s.level()).generatedChunks;
            // Water under the spawner is enough for removal, yet its chunk is still marked.
            s.run("/setblock 20 63 20 water", "place 20 64 20 village_recruits:tower_spawner", "tick 1");
            assertTrue(s.level().m_8055_(new BlockPos(20, 64, 20)).m_60795_(), "over water: removed");
            assertTrue(marked.contains("1,1"));
            // Block 26 also lies in chunk 1, already marked above, so this spawner is refused.
            s.run("place 26 64 26 village_recruits:tower_spawner", "tick 1");
            assertTrue(s.level().m_8055_(new BlockPos(26, 64, 26)).m_60795_(), "chunk already founded: removed");
            assertNull(TowerFootprint.of(new BlockPos(26, 64, 26)));

            Villages.aiVillage(s, new BlockPos(0, 64, 12), 1);
            // From the village at (0, 12) to (80, 80) is about 105 blocks, since 80² + 68² =
            // 11024.
            s.run("place 80 64 80 village_recruits:tower_spawner", "tick 1"); // outside its claim, within 192 blocks
            assertTrue(s.level().m_8055_(new BlockPos(80, 64, 80)).m_60795_(), "too close to a centre: removed");
            assertNull(TowerFootprint.of(new BlockPos(80, 64, 80)));
            // Marked like a founded chunk even though nothing was built.
            assertTrue(marked.contains("5,5"), "and its chunk marked");
        }
    }
}
