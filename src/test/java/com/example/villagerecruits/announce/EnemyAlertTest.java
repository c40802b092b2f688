/*
 * Founds a player village and checks its watch alert for a creeper that comes near. The alert
 * reaches only the faction's own player, not a nearby player of another faction, and the creeper
 * is given the glowing effect. With the cooldown set to 100 ticks, a return after 40 ticks stays
 * silent and a return after 140 ticks is announced again.
 */
package com.example.villagerecruits.announce;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.example.villagerecruits.TestServer;
import com.example.villagerecruits.Villages;
import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.talhanation.recruits.entities.RecruitEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.phys.AABB;

class EnemyAlertTest {

    @AfterEach
    void restore() {
        // The test lowers the cooldown, and config values are static, so the default is put back
        // after each test.
        VRConfig.COMMON.ENEMY_ALERT_COOLDOWN_TICKS.set(VRConfig.COMMON.ENEMY_ALERT_COOLDOWN_TICKS.getDefault());
    }

    /** The creeper comes back two blocks from the patrolling village leader, well within its watch. */
    static void backBeside(TestServer s, Creeper c) {
        // Looks 64 blocks around the village block at (0, 64, 12) and picks the leader by its
        // name, wherever its patrol took it.
        RecruitEntity leader = s.level().m_45976_(RecruitEntity.class, new AABB(new BlockPos(0, 64, 12)).m_82400_(64)).stream()
                .filter(r -> r.m_7755_().getString().equals("Village Leader")).findFirst().orElseThrow();
        c.m_6021_(leader.m_20185_() + 2, 64, leader.m_20189_());
    }

    static int alerts(String out) {
        // A limit of -1 keeps trailing empty pieces, so pieces minus one is the number of alerts
        // even when the output ends with the phrase.
        return out.split("Enemy spotted: creeper", -1).length - 1;
    }

    @Test
    void enemyInTheVillageIsAnnouncedOncePerCooldownAndGlows(@TempDir Path dir) {
        try (TestServer s = new TestServer(dir.resolve("w"))) {
            Villages.playerVillage(s, "reds", new BlockPos(0, 64, 12), 3);
            VRConfig.COMMON.ENEMY_ALERT_COOLDOWN_TICKS.set(100);
            String far = VillageFactionManager.getFactionOfRecruit(s.level(), Villages.aiVillage(s, new BlockPos(200, 64, 12), 1).get(0));
            // Logged in near the village but in a far village's faction, so the count of 1 below
            // shows this player gets no alert.
            Villages.member(s, "Outsider", far); // near, but of another faction
            s.run("move 0 64 30", "tick 20");
            String out = s.run("/summon minecraft:creeper 8 64 14", "tick 20");
            assertEquals(1, alerts(out), "only the faction's own player is told: " + out);
            assertTrue(out.contains("⚠ [Village Watch] Enemy spotted: creeper at [8, 64, 14]"), out);
            Creeper c = s.level().m_6443_(Creeper.class, new AABB(new BlockPos(8, 64, 14)).m_82400_(1), e -> true).get(0);
            assertTrue(c.m_21023_(MobEffects.f_19619_), "it glows");

            c.m_6021_(8.5, 64, 90.5); // walks off and comes back within the cooldown
            s.tick(20);
            backBeside(s, c);
            // 40 ticks after the first alert, under the 100-tick cooldown.
            assertEquals(0, alerts(s.run("tick 20")));
            c.m_6021_(8.5, 64, 90.5);
            s.tick(80);
            backBeside(s, c);
            // 20 + 20 + 80 + 20 = 140 ticks since the first alert, past the cooldown.
            assertEquals(1, alerts(s.run("tick 20")), "announced again once the cooldown is over");
        }
    }
}
