/*
 * Checks the claim rules around villages on a test server: who may break, place or open chests,
 * whether blasts destroy village blocks and whether monsters spawn. Actions run either as the
 * test's own player, who leads the player village Reds, or through runAs as a member or a
 * stranger. The tests read the command output for messages such as Cannot, Broke, Placed or Opened
 * container. restore resets the five config flags the tests toggle, so later tests do not see them
 * changed.
 */
package com.example.villagerecruits.events;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.example.villagerecruits.TestServer;
import com.example.villagerecruits.Villages;
import com.example.villagerecruits.config.VRConfig;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.event.ForgeEventFactory;

class VillageProtectionTest {

    static final BlockPos VILLAGE = new BlockPos(0, 64, 40);

    @AfterEach
    void restore() {
        VRConfig.Common c = VRConfig.COMMON;
        for (var v : java.util.List.of(c.LEADER_ONLY_BLOCK_BREAKING, c.LEADER_ONLY_BLOCK_PLACING,
                c.VILLAGE_BLOCKS_EXPLOSION_IMMUNE, c.MOB_SPAWN_BLOCK_ENABLED, c.CREEPER_BLOCK_DAMAGE_SUPPRESS)) {
            v.set(v.getDefault());
        }
    }

    /** The player's faction Reds with a village at VILLAGE, and a member of it without grants. */
    static ServerPlayer reds(TestServer s) {
        // The test's own player becomes the leader of Reds; "Other" joins Reds with no grants.
        Villages.playerVillage(s, "Reds", VILLAGE, 1);
        return Villages.member(s, "Other", "Reds");
    }

    @Test
    void onlyTheLeaderAndGrantedMembersBuildInAVillage(@TempDir Path dir) {
        try (TestServer s = new TestServer(dir.resolve("w"))) {
            ServerPlayer member = reds(s);
            String out = s.runAs(member, "break 3 63 43", "place 3 64 44 stone");
            assertTrue(out.contains("Cannot break") && out.contains("Cannot place"), out);
            // The leader uses different blocks from the member, so the member's later tries at 3
            // 63 43 and 3 64 44 still find the block to break and the free spot to place.
            out = s.run("break 3 63 45", "place 3 64 46 stone");
            assertTrue(out.contains("Broke") && out.contains("Placed"), out);
            // Grants are keyed by the member's UUID.
            s.run("/village_leader breakperm " + member.m_20148_() + " true");
            out = s.runAs(member, "break 3 63 43", "place 3 64 44 stone");
            assertTrue(out.contains("Broke") && out.contains("Placed"), out);
        }
    }

    @Test
    void griefRulesForAiVillagesStrangersLootAndConfig(@TempDir Path dir) {
        try (TestServer s = new TestServer(dir.resolve("w"))) {
            Villages.aiVillage(s, new BlockPos(0, 64, -100), 2);
            s.run("move 0 64 -90");
            assertTrue(s.run("break 1 63 -101").contains("Cannot"), "an AI village: operators in survival too");
            s.run("move 0 64 0");
            ServerPlayer member = reds(s), stranger = Villages.member(s, "Stranger", null);
            // The stranger gets a break grant it cannot use. A gold block placed inside the claim
            // is then checked as loot that the ungranted member may still break.
            s.run("/village_leader breakperm " + stranger.m_20148_() + " true", "/setblock 5 64 43 gold_block");
            assertTrue(s.runAs(stranger, "break 3 63 43").contains("Cannot"), "grants are for members");
            assertTrue(s.runAs(member, "break 5 64 43").contains("Broke"), "free loot");
            String out = s.runAs(stranger, "break 3 63 100", "place 3 64 100 stone");
            assertTrue(out.contains("Broke") && out.contains("Placed"), "outside the claim: " + out);
            // With only leader-only breaking turned off, the member can break but still cannot
            // place; turning placing off as well lets it place.
            VRConfig.COMMON.LEADER_ONLY_BLOCK_BREAKING.set(false);
            out = s.runAs(member, "break 3 63 43", "place 3 64 44 stone");
            assertTrue(out.contains("Broke") && out.contains("Cannot place"), out);
            VRConfig.COMMON.LEADER_ONLY_BLOCK_PLACING.set(false);
            assertTrue(s.runAs(member, "place 3 64 44 stone").contains("Placed"));
        }
    }

    @Test
    void blastsSpareVillageBlocksWhileImmune(@TempDir Path dir) {
        try (TestServer s = new TestServer(dir.resolve("w"))) {
            reds(s);
            VRConfig.COMMON.CREEPER_BLOCK_DAMAGE_SUPPRESS.set(false); // a defender may hit the creeper: only the village rule decides here
            // The blasts at z 100 (outside), 50 (inside, immune) and 56 (inside, not immune) each
            // land on fresh ground.
            assertTrue(blastDestroys(s, 100), "outside the claim");
            assertFalse(blastDestroys(s, 50));
            VRConfig.COMMON.VILLAGE_BLOCKS_EXPLOSION_IMMUNE.set(false);
            assertTrue(blastDestroys(s, 56));
        }
    }

    /** True when a creeper at (8, 64, z) that the player comes near blows up the grass under it. */
    static boolean blastDestroys(TestServer s, int z) {
        Creeper c = s.spawn(EntityType.CREEPER, new BlockPos(8, 64, z));
        // The player stands 2 blocks along z from the creeper to set it off, then 40 ticks pass.
        s.run("move 8.5 64 " + (z + 2.5), "tick 40");
        assertTrue(c.m_213877_(), "it blew up");
        return !s.level().m_8055_(new BlockPos(8, 63, z)).m_60713_(Blocks.f_50440_);
    }

    @Test
    void villageChestOpensForLeaderAndChestGrantedMembers(@TempDir Path dir) {
        try (TestServer s = new TestServer(dir.resolve("w"))) {
            ServerPlayer member = reds(s);
            // Registered with /vrsetstorage while the player stands next to it, the chest becomes
            // a village chest, and a member is turned away until given a chest grant.
            s.run("/setblock 2 64 42 chest", "move 2 64 41", "/vrsetstorage");
            assertTrue(s.runAs(member, "useblock 2 64 42").contains("Nothing happens"));
            assertTrue(s.run("useblock 2 64 42").contains("Opened container"));
            s.run("/village_leader chestperm " + member.m_20148_() + " true");
            assertTrue(s.runAs(member, "useblock 2 64 42").contains("Opened container"));
        }
    }

    @Test
    void chestRulesForAiVillagesStrangersAndPlainChests(@TempDir Path dir) {
        try (TestServer s = new TestServer(dir.resolve("w"))) {
            Villages.aiVillage(s, new BlockPos(0, 64, -100), 2);
            // A chest placed in an AI village refuses even the operator and points to trade
            // instead.
            s.run("move 0 64 -90", "tick 400", "/setblock 6 64 -101 chest"); // its first road is built by then
            assertTrue(s.run("useblock 6 64 -101").contains("AI village's storage"), "trade only, operators too");
            s.run("move 0 64 0");
            ServerPlayer member = reds(s), stranger = Villages.member(s, "Stranger", null);
            // Only the chest at 2 64 42 is registered as storage; the one at 6 64 42 stays a plain
            // chest that any member may open.
            s.run("/setblock 2 64 42 chest", "/setblock 6 64 42 chest", "move 2 64 41", "/vrsetstorage",
                    "/village_leader chestperm " + stranger.m_20148_() + " true");
            assertTrue(s.runAs(stranger, "useblock 2 64 42").contains("Nothing happens"), "grants are for members");
            assertTrue(s.runAs(member, "useblock 6 64 42").contains("Opened container"), "not a village chest");
        }
    }

    @Test
    void monstersDoNotSpawnNaturallyInAVillage(@TempDir Path dir) {
        try (TestServer s = new TestServer(dir.resolve("w"))) {
            Villages.aiVillage(s, VILLAGE, 2);
            // spawnNaturally returns null when the spawn is refused: inside the village at z 50 it
            // is refused, 100 blocks away at z -60 it is not.
            assertNull(s.level().spawnNaturally(EntityType.CREEPER, 10, 50));
            assertNotNull(s.level().spawnNaturally(EntityType.CREEPER, 10, -60));
        }
    }

    @Test
    void spawnZonesRefreshAndSpareAnimals(@TempDir Path dir) {
        try (TestServer s = new TestServer(dir.resolve("w"))) {
            // Spawning works at this spot before any village exists; the creeper is removed at
            // once so it does not linger.
            s.level().spawnNaturally(EntityType.CREEPER, 10, 50).m_146870_();
            Villages.aiVillage(s, VILLAGE, 2);
            // 101 ticks let the spawn zones refresh to include the new village.
            s.tick(101);
            assertNull(s.level().spawnNaturally(EntityType.CREEPER, 10, 50), "a new village is protected");
            assertNotNull(s.level().spawnNaturally(EntityType.f_20557_, 10, 50), "animals spawn");
            // A creeper built by hand at the same spot is checked against both Forge hooks: its
            // spawn position is refused, and after finalizeSpawn adding it to the level fails.
            Creeper c = EntityType.CREEPER.m_20615_(s.level());
            c.m_7678_(10.5, 64, 50.5, 0, 0);
            assertFalse(ForgeEventFactory.checkSpawnPosition(c, s.level(), MobSpawnType.NATURAL), "position refused");
            ForgeEventFactory.onFinalizeSpawn(c, s.level(), s.level().m_6436_(c.m_20183_()), MobSpawnType.EVENT, null, null);
            assertFalse(s.level().m_7967_(c), "finalizeSpawn keeps it out");
            // With the spawn block disabled, the same natural spawn succeeds again.
            VRConfig.COMMON.MOB_SPAWN_BLOCK_ENABLED.set(false);
            assertNotNull(s.level().spawnNaturally(EntityType.CREEPER, 10, 50));
        }
    }
}
