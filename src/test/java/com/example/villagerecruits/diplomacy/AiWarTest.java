/*
 * Leaves AI factions to act on their own while the test only advances the tick clock and reads
 * chat output and manager state. Each test builds AI villages with Villages.aiVillage and sets
 * relations through VRDiplomacy.setSymmetric or switches in VRConfig.COMMON. It then runs ticks
 * and checks the announcements, troop moves, stocks or relations that follow. The config values
 * changed here are shared static settings, so defaults resets them after each test. The helpers
 * team, village and relation are also used by the other diplomacy tests.
 */
package com.example.villagerecruits.diplomacy;

import static com.example.villagerecruits.config.VRConfig.COMMON;
import static com.example.villagerecruits.economy.materials.ResourceFamily.*;
import static com.talhanation.recruits.world.RecruitsDiplomacyManager.DiplomacyStatus.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.*;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.example.villagerecruits.TestServer;
import com.example.villagerecruits.Villages;
import com.example.villagerecruits.claim.VillageClaimIntegration;
import com.example.villagerecruits.economy.materials.VillageMaterialStock;
import com.example.villagerecruits.faction.*;
import com.example.villagerecruits.npcgroups.*;
import com.talhanation.recruits.FactionEvents;
import com.talhanation.recruits.entities.RecruitEntity;
import com.talhanation.recruits.world.RecruitsDiplomacyManager.DiplomacyStatus;

import net.minecraft.core.BlockPos;

/** AI factions on their own: diplomacy, assaults, trade and troop balancing, driven by the tick schedule. */
class AiWarTest {

    /**
     * Resets every config value any test in this class changes back to its default, through
     * PlayerDiplomacyTest.reset.
     */
    @AfterEach
    void defaults() {
        PlayerDiplomacyTest.reset(COMMON.DIPLOMACY_WAR_BIAS, COMMON.DIPLOMACY_PEACE_BIAS, COMMON.DIPLOMACY_ENABLED,
                COMMON.TRADE_EVAL_INTERVAL_TICKS, COMMON.ATTACK_ENABLED, COMMON.AUTO_BALANCE_COOLDOWN);
    }

    /**
     * Returns the string VillageFactionManager.getFaction looks a village up by, taken from the
     * first recruit in the list aiVillage returns.
     */
    static String team(List<RecruitEntity> village) {
        return village.get(0).m_5647_().m_5758_();
    }

    static VillageFaction village(TestServer s, int x, int z, int recruits) {
        return VillageFactionManager.getFaction(team(Villages.aiVillage(s, new BlockPos(x, 64, z), recruits)));
    }

    /**
     * Sets the relation in both directions, so rel(a, b) and rel(b, a) agree afterwards.
     */
    static void relation(TestServer s, String a, String b, DiplomacyStatus st) {
        VRDiplomacy.setSymmetric(FactionEvents.recruitsDiplomacyManager, a, b, st, s.level());
    }

    /** Diplomacy passes until one announces the text. */
    static boolean until(TestServer s, String text) {
        // Up to eight passes of 1200 ticks, 9600 ticks in all. Returns true as soon as one pass's
        // output contains the text.
        for (int i = 0; i < 8; i++) {
            if (s.run("tick 1200").contains(text)) return true;
        }
        return false;
    }

    @Test
    void aiFactionsGoToWarAndMakePeaceOnTheirOwn(@TempDir Path dir) {
        try (TestServer s = new TestServer(dir.resolve("w"))) {
            String a = village(s, 0, 0, 2).id, b = village(s, 128, 0, 2).id;
            // The player stands at x 64, 64 blocks from each village.
            s.run("move 64 64 0");
            // With the war bias at 1.0, a's declaration of war on b must appear within the eight
            // passes, and it must leave b an enemy of a as well.
            COMMON.DIPLOMACY_WAR_BIAS.set(1.0);
            assertTrue(until(s, "[Diplomacy] " + a + " has declared war on " + b + "!"));
            assertEquals(ENEMY, PlayerDiplomacyTest.rel(b, a));

            COMMON.DIPLOMACY_WAR_BIAS.set(0.0);
            COMMON.DIPLOMACY_PEACE_BIAS.set(1.0);
            // Recording an attack at the current game time keeps the pair at war through the next
            // 4800 ticks, even with the peace bias at 1.0. Peace must then come in a later pass
            // and be neutral both ways.
            AssaultManager.recordAttack(a, b, s.level().m_46467_());
            s.run("tick 4800");
            assertEquals(ENEMY, PlayerDiplomacyTest.rel(a, b), "no peace right after a battle");
            assertTrue(until(s, "[Diplomacy] " + a + " and " + b + " are now at peace."));
            assertEquals(NEUTRAL, PlayerDiplomacyTest.rel(b, a));
        }
    }

    @Test
    void strongFactionsAssaultWeakEnemiesOneAtATime(@TempDir Path dir) {
        try (TestServer s = new TestServer(dir.resolve("w"))) {
            // Four villages on a 128-block square: a with 14 and c with 10 recruits are strong, b
            // with 1 and d with 2 are weak. a is an enemy of b and d, and c of b. Random diplomacy
            // is off so only these relations hold. va then gathers all recruits of a and c, and vb
            // all of b and d.
            List<RecruitEntity> va = Villages.aiVillage(s, new BlockPos(0, 64, 0), 14);
            List<RecruitEntity> vb = Villages.aiVillage(s, new BlockPos(128, 64, 0), 1);
            List<RecruitEntity> vc = Villages.aiVillage(s, new BlockPos(128, 64, 128), 10);
            List<RecruitEntity> vd = Villages.aiVillage(s, new BlockPos(0, 64, 128), 2);
            String a = team(va), b = team(vb), c = team(vc);
            s.run("move 64 64 64");
            COMMON.DIPLOMACY_ENABLED.set(false);
            relation(s, a, b, ENEMY);
            relation(s, a, team(vd), ENEMY);
            relation(s, c, b, ENEMY);
            va.addAll(vc);
            vb.addAll(vd);

            // Captures the attacker's id and the target's id from each launch announcement.
            Pattern launch = Pattern.compile("\\[War] (\\S+) is marching on the village of (\\S+) at");
            List<String> attackers = new ArrayList<>(), onB = new ArrayList<>();
            boolean answered = false, closed = false;
            // 120 steps of 20 ticks, 2400 ticks in all, scanning every step's output so no launch
            // is missed.
            for (int t = 0; t < 2400; t += 20) {
                var m = launch.matcher(s.run("tick 20"));
                while (m.find()) {
                    attackers.add(m.group(1));
                    if (m.group(2).equals(b)) onB.add(m.group(1));
                }
                for (RecruitEntity r : va) {
                    BlockPos to = AttackGroupManager.targetOf(r);
                    // closed becomes true once any recruit with an attack target is within 40
                    // blocks of it in the x-z plane.
                    closed |= to != null && Math.hypot(r.m_20185_() - to.m_123341_(), r.m_20189_() - to.m_123343_()) < 40;
                }
                // answered becomes true once a living defender targets a recruit that is itself on
                // an attack.
                for (RecruitEntity r : vb) answered |= r.m_6084_() && r.m_5448_() != null && AttackGroupManager.targetOf(r.m_5448_()) != null;
            }
            // Both a and c are enemies of b, yet only one of them may launch on b. Each attacker
            // launches at most once in the window, and neither b nor d ever launches.
            assertEquals(1, onB.size(), "one attacker per centre: " + onB);
            assertEquals(attackers.size(), Set.copyOf(attackers).size(), "no second launch within the cooldown: " + attackers);
            assertTrue(Set.of(a, c).containsAll(attackers), "the weak never attack: " + attackers);
            assertTrue(closed, "the attackers close in on the enemy centre");
            assertTrue(answered, "the defenders fight the attackers");
        }
    }

    @Test
    void attackersCalledOffByPeaceRejoinTheirGarrison(@TempDir Path dir) {
        try (TestServer s = new TestServer(dir.resolve("w"))) {
            List<RecruitEntity> va = Villages.aiVillage(s, new BlockPos(0, 64, 12), 8);
            String a = team(va), b = team(Villages.aiVillage(s, new BlockPos(200, 64, 12), 2));
            s.run("move 100 64 12");
            COMMON.DIPLOMACY_ENABLED.set(false);
            relation(s, a, b, ENEMY);
            // The forced attack plus 300 ticks sets a's group marching. The marchers are collected
            // before peace so they can be followed afterwards.
            s.run("/force_attack", "tick 300");
            List<RecruitEntity> marched = va.stream().filter(r -> AttackGroupManager.targetOf(r) != null).toList();
            assertFalse(marched.isEmpty());
            // Peace must clear each marcher's target within 1000 ticks and bring it back within 48
            // blocks of home (compared as 48 squared).
            relation(s, a, b, NEUTRAL);
            s.run("tick 1000");
            for (RecruitEntity r : marched) {
                assertNull(AttackGroupManager.targetOf(r));
                assertTrue(r.m_20183_().m_123331_(new BlockPos(0, 64, 12)) < 48 * 48, "back with the garrison: " + r.m_20182_());
            }
        }
    }

    @Test
    void villagesSwapTheirSurplusUnlessAtWar(@TempDir Path dir) {
        try (TestServer s = new TestServer(dir.resolve("w"))) {
            VillageFaction a = village(s, 0, 0, 2), b = village(s, 128, 0, 2);
            LeaderConversationTest.join(s, s.player, a.id);
            s.run("move 64 64 0");
            // The trade interval is set to 451 ticks, so each "tick 451" below spans one interval.
            COMMON.TRADE_EVAL_INTERVAL_TICKS.set(451);
            // a is filled with wood up to its cap and b with stone. a's stone is read beforehand,
            // so the trade's gain can be computed.
            int cap = VillageMaterialStock.capFor(s.level(), a), stone = VillageMaterialStock.get(a, STONE);
            VillageMaterialStock.add(s.level(), a, WOOD, cap);
            VillageMaterialStock.add(s.level(), b, STONE, cap);

            relation(s, a.id, b.id, ENEMY);
            // While the two are enemies, no trade is announced in a whole interval.
            assertFalse(s.run("tick 451").contains("[Trade]"));
            relation(s, a.id, b.id, NEUTRAL);
            String out = s.run("tick 451");
            // sent and got are read from the stocks, so the announcement must give the exact
            // amounts that moved.
            int sent = cap - VillageMaterialStock.get(a, WOOD), got = VillageMaterialStock.get(a, STONE) - stone;
            assertTrue(sent > 0 && got > 0);
            assertTrue(out.contains("[Trade] " + a.id + " sent " + sent + " wood to " + b.id + " for " + got + " stone."), out);
            // The same pair must not trade again in the next interval.
            assertFalse(s.run("tick 451").contains("[Trade]"), "the pair waits out its cooldown");
        }
    }

    @Test
    void surplusTroopsMoveToTheVillageFacingTheEnemy(@TempDir Path dir) {
        try (TestServer s = new TestServer(dir.resolve("w"))) {
            // Attacks are off so troops move only by balancing, and a cooldown of 0 lets balancing
            // act at once.
            COMMON.ATTACK_ENABLED.set(false);
            COMMON.AUTO_BALANCE_COOLDOWN.set(0);
            List<RecruitEntity> rear = Villages.aiVillage(s, new BlockPos(0, 64, 0), 10);
            VillageFaction a = VillageFactionManager.getFaction(team(rear));
            BlockPos front = new BlockPos(128, 64, 0);
            // A second claim at x 128 makes the front village part of faction a, with four
            // recruits of its own. home and border are the groups found within 24 blocks of each
            // centre.
            VillageClaimIntegration.createVillageClaimAt(s.level(), a, front);
            Villages.aiVillage(s, front, 4);
            var home = VillageNPCGroupManager.findVillageGroupNear(s.level(), a.id, a.center, 24);
            var border = VillageNPCGroupManager.findVillageGroupNear(s.level(), a.id, front, 24);
            s.run("move 64 64 64", "tick 601");
            // With no enemy, all ten recruits stay home after 601 ticks.
            assertEquals(10, home.members.size(), "no threat, no movement");

            // The one-recruit enemy at (128, 64, 128) lies 128 blocks from the front village and
            // about 181 from home, so the front village faces it.
            relation(s, a.id, village(s, 128, 128, 1).id, ENEMY);
            s.run("tick 1200");
            // Anything beyond border's own four came from home, so moved is border's size minus 4.
            // Home must hold 10 - moved and still keep more than TROOP_MOVE_MIN_GARRISON.
            int moved = border.members.size() - 4;
            assertTrue(moved > 0 && home.members.size() == 10 - moved);
            assertTrue(home.members.size() > COMMON.TROOP_MOVE_MIN_GARRISON.get());
            // A recruit that moved must still belong to border after 2400 more ticks, and stand
            // nearer the front centre than the home centre.
            RecruitEntity walker = rear.stream().filter(r -> border.members.contains(r.m_20148_())).findFirst().orElseThrow();
            s.run("tick 2400");
            assertEquals(border, VillageNPCGroupManager.getGroupForRecruit(s.level(), walker.m_20148_()), "it stays moved");
            assertTrue(walker.m_20183_().m_123331_(front) < walker.m_20183_().m_123331_(a.center), "and walks over");
        }
    }
}
