/*
 * Boots a whole server on a temporary world folder and checks what the mod registers and how its
 * config files behave. The first test requires every listed command name, the five config files
 * and exactly 24 network registrations. The second test edits a written config file between two
 * starts over the same folder, then flips the same setting while the server runs and looks for a
 * march message in the console output. The third test starts from a single old-style config file
 * and expects its values to be carried into the five files.
 */
package com.example.villagerecruits;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.diplomacy.VRDiplomacy;
import com.talhanation.recruits.FactionEvents;
import com.talhanation.recruits.entities.RecruitEntity;
import com.talhanation.recruits.world.RecruitsDiplomacyManager;
import com.example.villagerecruits.network.VRNetwork;
import com.mojang.brigadier.tree.CommandNode;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;

class ModLoadingTest {

    /**
     * The split config files under config/village_recruits; both the start test and the migration
     * test require each one to exist.
     */
    static final List<String> CONFIGS = List.of("economy", "military", "politics", "building", "general");

    @Test
    void serverStartsWithTheWholeMod(@TempDir Path dir) {
        try (TestServer s = new TestServer(dir.resolve("world"))) {
            // A sorted set, so the failure message built from commands.toString() lists the names
            // in order and a missing one is easy to spot.
            Set<String> commands = new TreeSet<>();
            // Only the root's children are collected, so only top-level command names are
            // compared, never subcommands.
            for (CommandNode<CommandSourceStack> n : s.server.getCommands().getDispatcher().getRoot().getChildren()) {
                commands.add(n.getName());
            }
            // containsAll lets extra commands from the game or other mods pass; only a missing
            // name from this list fails.
            assertTrue(commands.containsAll(List.of("village_center", "force_attack", "join_assault", "join_defense",
                    "village_leader", "force_expansion", "force_rebellion", "debug_recruit", "debug_combat", "vrcenters",
                    "vrpurgeghosts", "village_economy", "village_evolution", "climb_test", "debug_group_tp", "debug_build",
                    "give_points", "vrstock", "vrtest", "vrbuildfast", "vrbuildturbo", "vrverifycheck", "vrbuildconsent",
                    "vrsetstorage", "squad_debug", "vrprofiler", "vrspawnprotect", "villager_status", "village_status",
                    "vrboost", "vrspecial", "vrfaction", "vrstructure", "vrfixexpansiondist", "vrfixanimalcap", "vr")),
                    commands.toString());
            for (String c : CONFIGS) {
                assertTrue(Files.exists(dir.resolve("config/village_recruits/" + c + ".toml")), c);
            }
            // An exact count, so adding or removing a packet registration means changing this
            // number.
            assertEquals(24, VRNetwork.CHANNEL.registeredCount());
        }
    }

    @Test
    void editedConfigTakesEffectOnNextStart(@TempDir Path dir) throws Exception {
        // The first start and close writes the default files, which gives the next step a file to
        // edit.
        new TestServer(dir.resolve("world")).close();
        Path military = dir.resolve("config/village_recruits/military.toml");
        String text = Files.readString(military);
        // The text replacement below changes the setting only if its default is true.
        assertTrue(VRConfig.COMMON.ATTACK_ENABLED.getDefault());
        // (?s) lets .*? cross line breaks, and the lazy match stops at the first "enabled = "
        // after the [attack] header, so only that section's key becomes false while $1 keeps
        // everything before it; if the header is renamed, nothing is replaced and the assertion
        // below fails.
        Files.writeString(military, text.replaceFirst("(?s)(\\[attack\\].*?enabled = )true", "$1false"));
        try (TestServer s = new TestServer(dir.resolve("world"))) {
            assertFalse(VRConfig.COMMON.ATTACK_ENABLED.get());
            // A strong village at war beside a weak one stays home while attacks are off, and marches once on.
            List<RecruitEntity> strong = Villages.aiVillage(s, new BlockPos(0, 64, 0), 14);
            // A village of 1 recruit 128 blocks east of the one with 14.
            List<RecruitEntity> weak = Villages.aiVillage(s, new BlockPos(128, 64, 0), 1);
            // Standing at x 64 puts the player 64 blocks from each village centre.
            s.run("move 64 64 0");
            VRConfig.COMMON.DIPLOMACY_ENABLED.set(false);
            VRDiplomacy.setSymmetric(FactionEvents.recruitsDiplomacyManager, strong.get(0).m_5647_().m_5758_(),
                    weak.get(0).m_5647_().m_5758_(), RecruitsDiplomacyManager.DiplomacyStatus.ENEMY, s.level());
            // Two runs of the same length: no march while attacks are off, a march after setting
            // it on, so the value is read while the server runs and not only at start.
            assertFalse(s.run("tick 1200").contains("is marching on"));
            VRConfig.COMMON.ATTACK_ENABLED.set(true);
            assertTrue(s.run("tick 1200").contains("is marching on"));
        } finally {
            VRConfig.COMMON.ATTACK_ENABLED.set(true);
            VRConfig.COMMON.DIPLOMACY_ENABLED.set(true);
        }
    }

    @Test
    void oldSingleConfigIsMigratedIntoTheFive(@TempDir Path dir) throws Exception {
        Files.createDirectories(dir.resolve("config"));
        Files.writeString(dir.resolve("config/village_recruits-common.toml"), "[attack]\nenabled = false\n[general]\n");
        try (TestServer s = new TestServer(dir.resolve("world"))) {
            assertFalse(VRConfig.COMMON.ATTACK_ENABLED.get());
            // The old file is kept under a .migrated name as well as being read.
            assertTrue(Files.exists(dir.resolve("config/village_recruits-common.toml.migrated")));
            for (String c : CONFIGS) {
                assertTrue(Files.exists(dir.resolve("config/village_recruits/" + c + ".toml")), c);
            }
        } finally {
            VRConfig.COMMON.ATTACK_ENABLED.set(true);
        }
    }
}
