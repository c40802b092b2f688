/*
 * Pits the player's faction Reds against AI villages. It covers alliance offers that wait for the
 * leader's answer or expire, a declared war that calls in an ally and blocks peace while the
 * fighting lasts, and embargoes that stop trade with villagers. Relations are read through rel
 * from the recruits diplomacy manager. Config biases and chances are pushed to 0.0 or 1.0 so the
 * outcomes of the tick passes do not depend on chance, and defaults puts them back. reset and rel
 * serve AiWarTest as well.
 */
package com.example.villagerecruits.diplomacy;

import static com.example.villagerecruits.config.VRConfig.COMMON;
import static com.talhanation.recruits.world.RecruitsDiplomacyManager.DiplomacyStatus.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.example.villagerecruits.TestServer;
import com.example.villagerecruits.Villages;
import com.talhanation.recruits.FactionEvents;
import com.talhanation.recruits.world.RecruitsDiplomacyManager.DiplomacyStatus;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.npc.Villager;
import net.minecraftforge.common.ForgeConfigSpec.ConfigValue;

/** The player's faction Reds (village at 0,0) dealing with AI villages. */
class PlayerDiplomacyTest {

    static final BlockPos HOME = new BlockPos(0, 64, 0);

    @AfterEach
    void defaults() {
        reset(COMMON.DIPLOMACY_WAR_BIAS, COMMON.DIPLOMACY_ALLY_BIAS, COMMON.ALLY_JOIN_WAR_CHANCE);
    }

    /**
     * Puts each given config value back to its default.
     */
    static void reset(ConfigValue<?>... values) {
        for (ConfigValue<?> v : values) set(v);
    }

    /**
     * Binding T lets getDefault's result be passed to set. With the wildcard type in reset, the
     * two uses would not match and the call would not compile.
     */
    private static <T> void set(ConfigValue<T> v) {
        v.set(v.getDefault());
    }

    static DiplomacyStatus rel(String a, String b) {
        return FactionEvents.recruitsDiplomacyManager.getRelation(a, b);
    }

    /** Diplomacy passes until the faction offers Reds an alliance; the offer's id. */
    static String offer(TestServer s, String from) {
        // The offer's id is the number in its accept button. Up to six passes of 1200 ticks are
        // tried before the test fails.
        Pattern p = Pattern.compile(from + " offers your faction an alliance\\..*diplomacy accept (\\d+)]");
        for (int i = 0; i < 6; i++) {
            var m = p.matcher(s.run("tick 1200"));
            if (m.find()) return m.group(1);
        }
        throw new AssertionError("no offer from " + from);
    }

    @Test
    void aiOfferAwaitsTheLeadersAnswerOrExpires(@TempDir Path dir) {
        try (TestServer s = new TestServer(dir.resolve("w"))) {
            Villages.playerVillage(s, "Reds", HOME, 2);
            String b = AiWarTest.village(s, 128, 0, 2).id;
            s.run("move 64 64 0");
            COMMON.DIPLOMACY_WAR_BIAS.set(0.0);
            COMMON.DIPLOMACY_ALLY_BIAS.set(1.0);
            String first = offer(s, b);
            // An offer alone does not change the relation; it waits for the leader.
            assertEquals(NEUTRAL, rel("Reds", b));
            // Another 1200 ticks pass before accepting, by which time the first offer has expired,
            // and the relation stays neutral.
            assertTrue(s.run("tick 1200", "/village_leader diplomacy accept " + first).contains("That offer is no longer on the table."));
            assertEquals(NEUTRAL, rel("Reds", b));

            // A fresh offer accepted at once forms the alliance, which b then reports too.
            assertTrue(s.run("/village_leader diplomacy accept " + offer(s, b)).contains("[Diplomacy] Reds and " + b + " have formed an alliance."));
            assertEquals(ALLY, rel(b, "Reds"));
        }
    }

    @Test
    void declaredWarCallsAlliesAndPeaceWaitsForTheFighting(@TempDir Path dir) {
        try (TestServer s = new TestServer(dir.resolve("w"))) {
            Villages.playerVillage(s, "Reds", HOME, 2);
            String b = AiWarTest.village(s, 128, 0, 10).id, c = AiWarTest.village(s, 0, 128, 2).id;
            s.run("move 48 64 48");
            // c is Reds' ally and the ally join chance is 1.0, so Reds' declaration of war on b
            // must also make c an enemy of b.
            AiWarTest.relation(s, "Reds", c, ALLY);
            COMMON.ALLY_JOIN_WAR_CHANCE.set(1.0);

            assertTrue(s.run("/recruits relation " + b + " enemy").contains("[Diplomacy] Reds has declared war on " + b + "!"));
            assertEquals(ENEMY, rel(b, "Reds"));
            assertEquals(ENEMY, rel(c, b), "the ally answers the call to arms");

            // b, with ten recruits, marches on Reds within 600 ticks. While that fighting lasts,
            // Reds' request for neutrality is refused and the war stands.
            assertTrue(s.run("tick 600").contains(b + " is marching on the village of Reds"));
            assertTrue(s.run("/recruits relation " + b + " neutral").contains("Not while the fighting lasts."));
            assertEquals(ENEMY, rel("Reds", b));
        }
    }

    @Test
    void embargoedPlayersAndFactionsCannotTradeWithVillagers(@TempDir Path dir) {
        try (TestServer s = new TestServer(dir.resolve("w"))) {
            Villages.playerVillage(s, "Reds", HOME, 2);
            String b = AiWarTest.village(s, 128, 0, 2).id, c = AiWarTest.village(s, 0, 128, 2).id;
            AiWarTest.village(s, 128, 128, 2);
            s.run("move 64 64 64");
            Villager[] v = new Villager[3];
            for (int i = 0; i < 3; i++) {
                // Three villagers at x 126 to 128, joined to b's team.
                LeaderConversationTest.join(s, v[i] = s.spawn(EntityType.VILLAGER, new BlockPos(126 + i, 64, 4)), b);
            }
            String use = "use " + v[0].m_19879_();
            // At war with b, Reds' member is refused as an outsider. Once Reds is also at war with
            // c, the reply becomes a global embargo on Reds.
            assertTrue(s.run("/recruits relation " + b + " enemy", use).contains("You cannot trade with villages from other factions."));
            assertTrue(s.run("/recruits relation " + c + " enemy", use).contains("Your faction is under a global embargo."));

            ServerPlayer outlaw = Villages.member(s, "Outlaw", null);
            s.runAs(outlaw, "move 64 64 64");
            // Outlaw belongs to no faction and is not embargoed at first.
            assertFalse(s.runAs(outlaw, use).contains("embargo"));
            // Attacks v[1] up to 20 times, ten ticks apart, stopping once it is dead, after which
            // Outlaw himself is under embargo.
            for (int i = 0; i < 20 && v[1].m_6084_(); i++) s.runAs(outlaw, "attack " + v[1].m_19879_(), "tick 10");
            assertTrue(s.runAs(outlaw, use).contains("You are under a global embargo."));
            // Once Outlaw joins b, trading with b's own villager v[2] gives neither refusal.
            LeaderConversationTest.join(s, outlaw, b);
            String own = s.runAs(outlaw, "use " + v[2].m_19879_());
            assertFalse(own.contains("trade with") || own.contains("embargo"), "a village's own people trade freely");
        }
    }
}
