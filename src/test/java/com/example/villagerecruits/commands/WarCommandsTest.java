/*
 * Builds two AI villages, a with eight recruits at x 0 and b with two at x 200, and runs the admin
 * war commands on them in order, each step building on the last. /force_attack first fails because
 * a has no enemy, then sends a's spare soldiers at b's centre once the two are made enemies. The
 * marching group is then teleported to the player and one member is set climbing. Players then
 * join the assault and the defence. It ends by forcing a rebellion in a, checking the fraction's
 * range and that a second rebellion is refused.
 */
package com.example.villagerecruits.commands;

import static com.example.villagerecruits.commands.CommandUtil.xyz;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.Optional;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.example.villagerecruits.TestServer;
import com.example.villagerecruits.Villages;
import com.example.villagerecruits.climb.RecruitClimbManager;
import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.diplomacy.VRDiplomacy;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.example.villagerecruits.npcgroups.AttackGroupManager;
import com.talhanation.recruits.FactionEvents;
import com.talhanation.recruits.entities.RecruitEntity;
import com.talhanation.recruits.init.ModEntityTypes;
import com.talhanation.recruits.world.RecruitsDiplomacyManager.DiplomacyStatus;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;

/** Admin war commands on two AI villages, and players joining an assault on either side. */
class WarCommandsTest {

    @Test
    void forcedAttackJoinedByPlayersThenGroupClimbAndRebellion(@TempDir Path dir) {
        try (TestServer s = new TestServer(dir.resolve("w"))) {
            List<RecruitEntity> va = Villages.aiVillage(s, new BlockPos(0, 64, 12), 8);
            VillageFaction a = VillageFactionManager.getFaction(va.get(0).m_5647_().m_5758_());
            VillageFaction b = VillageFactionManager.getFaction(Villages.aiVillage(s, new BlockPos(200, 64, 12), 2).get(0).m_5647_().m_5758_());
            assertTrue(s.run("/force_attack").contains(a.id + " is at war with no other AI village."));
            // Makes a and b enemies in both directions, which /force_attack needs to pick b.
            VRDiplomacy.setSymmetric(FactionEvents.recruitsDiplomacyManager, a.id, b.id, DiplomacyStatus.ENEMY, s.level());
            assertTrue(s.run("/force_attack").contains(a.id + " attacks " + b.id + " at " + xyz(b.center) + "."));
            // Of eight recruits, the leader and ATTACK_MIN_GARRISON stay home. With a garrison of
            // three, 8 - 1 - 3 = 4 march, which matches the four members teleported below.
            assertEquals(8 - 1 - VRConfig.COMMON.ATTACK_MIN_GARRISON.get(), va.stream().filter(r -> b.center.equals(AttackGroupManager.targetOf(r))).count(),
                    "every soldier beyond the leader and the minimum garrison marches");
            // An attack on b is already running, so a repeat is refused.
            assertTrue(s.run("/force_attack").contains(a.id + " cannot attack " + b.id));

            s.run("move 40 64 60");
            String out = s.run("/debug_group_tp");
            assertTrue(out.contains("Teleported 4 of 4 members of " + a.id + "_center_"), out);
            // Compared with 16 squared: the four marchers must be within 16 blocks of the player
            // after the teleport.
            assertEquals(4, va.stream().filter(r -> r.m_20280_(s.player) <= 16 * 16).count());
            // A second teleport finds every member already near the player and moves none.
            assertTrue(s.run("/debug_group_tp").contains("none loaded, or all already here."));

            assertTrue(s.run("/climb_test").contains("climbing: true"));
            // Exactly one recruit is climbing after /climb_test, and a repeat reports that recruit
            // instead of starting another.
            assertEquals(1, va.stream().filter(RecruitClimbManager::isClimbing).count());
            assertTrue(s.run("/climb_test").contains("is already climbing."));

            // Puts the player on a's team, then spawns a recruit owned by him at 45 64 60, so
            // /join_assault finds his faction's assault and his own soldiers.
            s.level().m_6188_().m_6546_(s.player.m_6302_(), s.level().m_6188_().m_83489_(a.id));
            RecruitEntity own = ModEntityTypes.RECRUIT.get().m_20615_(s.level());
            own.setOwnerUUID(Optional.of(s.player.m_20148_()));
            own.m_7678_(45, 64, 60, 0, 0);
            s.level().m_7967_(own);
            assertTrue(s.run("/join_assault").contains("You joined the assault on " + xyz(b.center)));
            // Joining must give the player's own recruit a move order to b's centre.
            assertTrue(own.getShouldMovePos() && b.center.equals(own.getMovePos()), "the player's soldiers march with him");
            assertTrue(s.run("/join_assault").contains("Your faction runs no assault you have not joined."));
            // Def joins b's faction so that /join_defense sees one of its villages under attack.
            ServerPlayer d = Villages.member(s, "Def", b.id);
            assertTrue(s.runAs(d, "/join_defense").contains("You joined the defence of " + xyz(b.center)));
            assertTrue(s.runAs(d, "/join_defense").contains("No village of your faction is under an attack you have not joined."));

            // 1.5 lies outside the range above 0 up to 1 and is refused. 0.5 must split off a
            // rebel faction whose id starts with "village_rebel_" plus a's id and which holds
            // recruits.
            assertTrue(s.run("/force_rebellion 1.5").contains("The fraction must be above 0 and at most 1."));
            assertTrue(s.run("/force_rebellion 0.5").contains("Rebellion forced for '" + a.id + "'"));
            assertTrue(VillageFactionManager.getAllFactions().stream().anyMatch(f -> f.id.startsWith("village_rebel_" + a.id) && !f.recruits.isEmpty()));
            assertTrue(s.run("/force_rebellion 0.5").contains("Faction '" + a.id + "' already has an ongoing rebellion."));
        }
    }
}
