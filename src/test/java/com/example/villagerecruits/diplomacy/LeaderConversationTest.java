/*
 * Drives conversations with the leader of a village garrison: "use" on the leader opens a menu of
 * clickable /village_leader commands, and the test then runs those commands as a click would. The
 * menu and the replies depend on who asks. Outsiders are turned away, members of an AI village get
 * food, a war list and hiring, and members of a player faction get orders and permissions instead.
 * A war request is weighed against the two villages' strengths and answered after some ticks.
 * Auto-attack lets a player village conquer an AI village unaided. useLeader and join are also
 * used by the other diplomacy tests.
 */
package com.example.villagerecruits.diplomacy;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.example.villagerecruits.TestServer;
import com.example.villagerecruits.Villages;
import com.example.villagerecruits.faction.*;
import com.example.villagerecruits.npcgroups.VillageNPCGroupManager;
import com.talhanation.recruits.entities.RecruitEntity;
import com.talhanation.recruits.world.RecruitsDiplomacyManager.DiplomacyStatus;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;

class LeaderConversationTest {

    /**
     * A and B lie 128 blocks apart on x, and the tests place the player at x 64 between them.
     */
    static final BlockPos A = new BlockPos(0, 64, 0), B = new BlockPos(128, 64, 0);

    /** "use" line for the leader of the faction's garrison at its centre. */
    static String useLeader(TestServer s, String faction) {
        VillageFaction f = VillageFactionManager.getFaction(faction);
        // Finds the garrison group within 24 blocks of the faction's centre, fetches its leader
        // entity from the group's leader field, and returns a "use" line naming that entity's id.
        return "use " + s.level().m_8791_(VillageNPCGroupManager.findVillageGroupNear(s.level(), f.id, f.center, 24).leader).m_19879_();
    }

    /** Puts the entity (a player, a villager) on the faction's team. */
    static void join(TestServer s, Entity e, String faction) {
        // Membership is set on the level's scoreboard, in the team found by the faction id.
        s.level().m_6188_().m_6546_(e.m_6302_(), s.level().m_6188_().m_83489_(faction));
    }

    @Test
    void aiVillageLeaderFeedsAndWeighsAWarRequest(@TempDir Path dir) {
        try (TestServer s = new TestServer(dir.resolve("w"))) {
            List<RecruitEntity> big = Villages.aiVillage(s, A, 10);
            String a = AiWarTest.team(big), b = AiWarTest.team(Villages.aiVillage(s, B, 2));
            s.run("move 64 64 0");
            // Before joining b the player is an outsider, and the leader refuses to talk.
            assertTrue(s.run(useLeader(s, b)).contains("You can't interact with group leaders."));
            join(s, s.player, b);
            assertTrue(s.run(useLeader(s, b)).contains("[/village_leader food] [/village_leader warlist] [/village_leader hire] [/village_leader rebel]"));
            // The first request fills the inventory with 8 of the food item. The second, within
            // the cooldown, is refused with 300 seconds to wait.
            assertTrue(s.run("/village_leader food", "/village_leader food").contains("I just gave you food. Come back in 300s."));
            assertEquals(8, s.player.m_150109_().m_18947_(Items.f_42406_));

            assertTrue(s.run("/village_leader warlist").contains("[/village_leader war " + a + "]"));
            // b has 2 recruits against a's 10, so after 120 ticks b's leader declines, and the
            // relation stays neutral.
            assertTrue(s.run("/village_leader war " + a, "tick 120").contains("They are far too strong for us."));
            assertEquals(DiplomacyStatus.NEUTRAL, PlayerDiplomacyTest.rel(a, b));

            join(s, s.player, a);
            // Asked by a member of the strong village a, the leader first says it will consider.
            // It agrees 60 ticks later, making the two enemies and marking some of a's recruits
            // with the VR_Attacker flag.
            assertTrue(s.run("/village_leader war " + b, "tick 60").contains("let me consider it"));
            assertTrue(s.run("tick 60").contains("As you command. We march on " + b + "!"));
            assertEquals(DiplomacyStatus.ENEMY, PlayerDiplomacyTest.rel(b, a));
            assertTrue(big.stream().anyMatch(r -> r.getPersistentData().m_128471_("VR_Attacker")));
        }
    }

    @Test
    void playerFactionLeaderGivesOrdersPermissionsAndHires(@TempDir Path dir) {
        try (TestServer s = new TestServer(dir.resolve("w"))) {
            VillageFaction reds = Villages.playerVillage(s, "Reds", A, 2);
            ServerPlayer ally = Villages.member(s, "Ally", "Reds");
            String menu = s.run(useLeader(s, "Reds"));
            // A player faction's leader offers orders and permissions but no war list.
            assertTrue(menu.contains("[/village_leader orders] [/village_leader perms]") && !menu.contains("warlist"));
            assertTrue(s.run("/village_leader orders").contains("Auto Attack: OFF  [Attack On Sight] [/village_leader autoattack true]"));
            s.run("/village_leader autoattack true", "/village_leader autoexpand true");
            assertTrue(PlayerAutoOrders.isAttackEnabled(s.level(), reds.center) && PlayerAutoOrders.isExpandEnabled(s.level(), reds.center));
            assertTrue(s.runAs(ally, "/village_leader orders").contains("Only our leader can give that order."));

            // The permission buttons carry the member's UUID followed by the new value, so this
            // suffix is what a click would send.
            String id = ally.m_20148_() + " true";
            assertTrue(s.run("/village_leader perms").contains("Ally  break OFF [Allow]   chest OFF [Allow] [/village_leader breakperm " + id + "]"));
            assertTrue(s.run("/village_leader breakperm " + id, "/village_leader chestperm " + id).contains("Ally  break ON [Revoke]   chest ON [Revoke]"));
            assertTrue(PlayerVillagePermissions.isBreakGranted(s.level(), reds.center, ally.m_20148_()));

            s.run("/give @s emerald 10");
            // The first call lists what can be hired, the second shows the price, and the third
            // confirms. The 8 emeralds paid leave 2 of the 10 given.
            String hire = s.run("/village_leader hire", "/village_leader hire recruit", "/village_leader hire recruit none");
            assertTrue(hire.contains("[Recruit] - 8 emeralds [/village_leader hire recruit]") && hire.contains("A fine Recruit for you."));
            assertEquals(2, s.player.m_150109_().m_18947_(Items.f_42616_));
            // With only two emeralds left, a second hire is refused.
            assertTrue(s.run("/village_leader hire recruit none").contains("You need 8 emeralds to hire this recruit."));

            List<Component> said = new ArrayList<>();
            // A source with no player behind it gets a result of 0 from performCommand, and
            // exactly one refusal is collected in said.
            CommandSourceStack console = new CommandSourceStack(said::add, new Vec3(0, 64, 0), s.level(), 4, null);
            assertEquals(0, s.server.getCommands().performCommand(console, "village_leader food"));
            assertEquals("Only a player can talk to a village leader.", said.get(0).getString());
        }
    }

    @Test
    void autoAttackConquersTheEnemyVillageAndSharesTheSpoils(@TempDir Path dir) {
        try (TestServer s = new TestServer(dir.resolve("w"))) {
            Villages.playerVillage(s, "Red", new BlockPos(8, 64, 40), 10);
            String enemy = Villages.aiVillage(s, new BlockPos(120, 64, 40), 2).get(0).m_5647_().m_5758_();
            // Relations are set by the player's /recruits command. The leader's menu is opened
            // before auto-attack is switched on, and the player moves between the villages at x
            // 64.
            s.run("tick 20", "/recruits relation " + enemy + " enemy", useLeader(s, "Red"), "/village_leader autoattack true", "move 64 64 40");
            // Ten recruits face two. Within 600 ticks Red must march, and the announcement gives
            // the target as [x, z].
            assertTrue(s.run("tick 600").contains("[War] Red is marching on the village of " + enemy + " at [120, 40]!"));
            String war = s.run("tick 1200");
            // Within the next 1200 ticks the village must fall, and the player's share of 8
            // emeralds must reach his inventory.
            assertTrue(war.contains("[War] Red has conquered a village of " + enemy + " at [120, 40]!")
                    && war.contains("Your share of the spoils: 8 emeralds."), war);
            assertEquals(8, s.player.m_150109_().m_18947_(Items.f_42616_));
        }
    }
}
