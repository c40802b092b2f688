/*
 * Checks two kinds of diagnostics: what an operator is told on joining, and the sampling report of
 * the /vrprofiler command. Each test runs its own TestServer on a temporary world, closed by
 * try-with-resources. The join test sets two config values that fail their checks, reads the join
 * text, then resets them and joins again. restore runs after each test so config defaults and a
 * disabled profiler carry over to later tests.
 */
package com.example.villagerecruits.profiler;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.example.villagerecruits.TestServer;
import com.example.villagerecruits.Villages;
import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.network.C2SStructureAction;
import com.example.villagerecruits.network.VRNetwork;

class DiagnosticsTest {

    /**
     * Also called directly inside the join test, so that the second operator joins with default
     * settings.
     */
    @AfterEach
    void restore() {
        VRConfig.COMMON.EXPANSION_SEARCH_RADIUS.set(VRConfig.COMMON.EXPANSION_SEARCH_RADIUS.getDefault());
        VRConfig.COMMON.ANIMAL_HARD_CAP.set(VRConfig.COMMON.ANIMAL_HARD_CAP.getDefault());
        VRProfiler.setEnabled(false);
    }

    /** What a player who joins is told. */
    static String join(TestServer s, String name, int permission) {
        // The output is sent to a new buffer just before login, so the returned text holds only
        // what this login printed and not what earlier joins printed; the stream flushes
        // automatically, so the text is in the buffer when it is read.
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        s.server.setOutput(new PrintStream(b, true));
        s.server.login(name, permission);
        return b.toString();
    }

    @Test
    void joiningOperatorIsToldWhatTheChecksFound(@TempDir Path dir) {
        try (TestServer s = new TestServer(dir.resolve("w"))) {
            // 100 is below the min_distance of 192 and 5 is not above 10, so both checks fail and
            // must show in the join report.
            VRConfig.COMMON.EXPANSION_SEARCH_RADIUS.set(100);
            VRConfig.COMMON.ANIMAL_HARD_CAP.set(5);
            // The join report is then expected to list the workshop among the unverified
            // structures.
            VRNetwork.CHANNEL.sendToServer(new C2SStructureAction("vr_worker:workshop", C2SStructureAction.VERIFY));
            String told = join(s, "Admin", 2);
            assertTrue(told.contains("Integrity check passed."), told);
            assertTrue(told.contains("Extra hire classes: Captain off (needs Small Ships), Siege Engineer off (needs Siege Weapons)."), told);
            assertTrue(told.contains("Unverified village structures (never used as a build fallback): vr_worker:workshop."), told);
            assertTrue(told.contains("expansion search_radius (100) must be above min_distance (192)"), told);
            assertTrue(told.contains("animal_hard_cap (5) must be above 10"), told);
            // A player with permission 0 gets no line with the mod's prefix at all.
            assertFalse(join(s, "Other", 0).contains("[Village Recruits]"), "only operators are told");
            restore();
            told = join(s, "Admin2", 2);
            // With defaults back in place, neither config warning may appear.
            assertFalse(told.contains("expansion") || told.contains("animal_hard_cap"), told);
        }
    }

    /** True when the report covers n ticks, MobSpawnProtection (run every tick) included. */
    static boolean sampled(String report, int n) {
        // (?s) lets each dot also match newlines. The header must give n ticks, and some line must
        // name MobSpawnProtection with a ms/tick value and end in n calls; with n = 20 that line
        // ends in " 20 calls" followed by a newline.
        return report.matches("(?s).*VR profiler: " + n + " ticks sampled.*\\] MobSpawnProtection +[\\d.]+ ms/tick[^\\n]* " + n + " calls\\n.*");
    }

    @Test
    void profilerRecordsSectionTimesWhileOn(@TempDir Path dir) {
        try (TestServer s = new TestServer(dir.resolve("w"))) {
            String r = s.run("/vrprofiler", "tick 20", "/vrprofiler report");
            // The addon's overall tick total must be listed before the MobSpawnProtection section.
            assertTrue(sampled(r, 20) && r.indexOf("_ADDON_TICK_TOTAL") < r.indexOf("MobSpawnProtection"), r);
            // The second /vrprofiler switches sampling off: the report still shows 20 ticks, so
            // the 20 ticks run while it was off were not added.
            assertTrue(sampled(s.run("/vrprofiler", "tick 20", "/vrprofiler report"), 20), "off");
            // Switching on again starts a new sample: 5 ticks, not 25.
            assertTrue(sampled(s.run("/vrprofiler", "tick 5", "/vrprofiler report"), 5), "a fresh sample");
            // For a non-operator member the command is reported as unknown.
            assertTrue(s.runAs(Villages.member(s, "Other", null), "/vrprofiler").contains("Unknown command"));
        }
    }
}
