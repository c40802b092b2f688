package com.example.villagerecruits.announce;

import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.npcgroups.VillageNPCGroupManager;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.scores.PlayerTeam;
import net.minecraft.world.scores.Team;

/**
 * Alert village players when a hostile entity is detected by one of their
 * faction's patrol groups.
 *
 * <p>Chat line format:</p>
 * <pre>⚠ [Village Watch] Enemy spotted: Zombie at [x, y, z] (~35 blocks away)</pre>
 *
 * <p>Gating:</p>
 * <ul>
 *   <li>{@code VRConfig.COMMON.ANNOUNCE_ENEMY_SPOTTED} master toggle</li>
 *   <li>Enemy must be within {@code ENEMY_ALERT_RADIUS} of the alerted player
 *       OR the player must be within {@code ENEMY_ALERT_CENTER_RADIUS} of the
 *       group's patrol center.</li>
 *   <li>Per-enemy cooldown via {@code ENEMY_ALERT_COOLDOWN_TICKS}: same enemy
 *       can't spam alerts faster than this. Expired entries are pruned after
 *       each alert.</li>
 *   <li>Optional glow applied for {@code ENEMY_ALERT_GLOW_TICKS}.</li>
 * </ul>
 */
public final class VillageEnemyAlert {

    private static final Map<UUID, Long> NEXT_ALERT = new HashMap<>();

    private VillageEnemyAlert() {}

    /**
     * Called when a patrol group detects a hostile. {@code group.patrolCenter}
     * is used to locate the village; only the village's own faction (parsed
     * from the group ID) receives the alert.
     *
     * @param level  the ServerLevel hosting the alert
     * @param group  the patrol group that scanned (carries village center +
     *               faction-bearing groupID)
     * @param enemy  the hostile entity that was detected
     */
    public static void onDetected(ServerLevel level, VillageNPCGroupManager.NPCGroup group, LivingEntity enemy) {
        if (level == null || group == null || enemy == null) return;
        if (!VRConfig.COMMON.ANNOUNCE_ENEMY_SPOTTED.get()) return;
        if (!enemy.m_6084_() || enemy.m_213877_()) return;

        String factionID = factionOfGroup(group);
        if (factionID == null) return;

        long now = level.m_46467_();
        Long next = NEXT_ALERT.get(enemy.m_20148_());
        if (next != null && now < next) return;

        final double radius = VRConfig.COMMON.ENEMY_ALERT_RADIUS.get();
        final double radius2 = radius * radius;
        final double centerRadius = VRConfig.COMMON.ENEMY_ALERT_CENTER_RADIUS.get();
        final double centerRadius2 = centerRadius * centerRadius;

        BlockPos center = group.patrolCenter;
        boolean alerted = false;
        for (ServerPlayer player : level.m_7654_().m_6846_().m_11314_()) {
            Team team = player.m_5647_();
            if (team == null) continue;
            if (!factionID.equals(team.m_5758_())) continue;
            if (player.m_9236_() != level) continue;

            // Eligible if EITHER close to the enemy OR near the village center.
            boolean nearEnemy = player.m_20280_(enemy) <= radius2;
            boolean nearCenter = centerRadius > 0 && center != null
                    && player.m_20275_(center.m_123341_() + 0.5, center.m_123342_() + 0.5, center.m_123343_() + 0.5) <= centerRadius2;
            if (!(nearEnemy || nearCenter)) continue;

            player.m_213846_(line(level, enemy, player));
            alerted = true;
        }
        if (!alerted) return;

        NEXT_ALERT.put(enemy.m_20148_(), now + VRConfig.COMMON.ENEMY_ALERT_COOLDOWN_TICKS.get());
        prune(now);

        int glow = VRConfig.COMMON.ENEMY_ALERT_GLOW_TICKS.get();
        if (glow > 0) {
            enemy.m_7292_(new MobEffectInstance(MobEffects.f_19619_, glow, 0,
                    false, false, true));
        }
    }

    private static MutableComponent line(ServerLevel level, LivingEntity enemy, ServerPlayer player) {
        BlockPos at = enemy.m_20183_();
        int dist = (int) Math.round(Math.sqrt(player.m_20280_(enemy)));
        MutableComponent msg = Component.m_237113_("⚠ [Village Watch] ")
                .m_130940_(ChatFormatting.RED)
                .m_7220_(Component.m_237113_("Enemy spotted: ").m_130940_(ChatFormatting.YELLOW))
                .m_7220_(enemy.m_5446_().m_6881_().m_130940_(ChatFormatting.WHITE));
        // Name the enemy's faction if it's team-aligned.
        String enemyFaction = enemy.m_5647_() != null ? enemy.m_5647_().m_5758_() : null;
        if (enemyFaction != null) {
            msg.m_7220_(Component.m_237113_(" of ").m_130940_(ChatFormatting.YELLOW))
               .m_7220_(factionDisplayName(level, enemyFaction).m_6881_().m_130940_(ChatFormatting.WHITE));
        }
        msg.m_7220_(Component.m_237113_(" at ").m_130940_(ChatFormatting.YELLOW))
           .m_7220_(Component.m_237113_("[" + at.m_123341_() + ", " + at.m_123342_() + ", " + at.m_123343_() + "]").m_130940_(ChatFormatting.GOLD))
           .m_7220_(Component.m_237113_(" (~" + dist + " blocks away)").m_130940_(ChatFormatting.GRAY));
        return msg;
    }

    private static String factionOfGroup(VillageNPCGroupManager.NPCGroup group) {
        if (group.groupID == null) return null;
        int i = group.groupID.indexOf("_center_");
        return i > 0 ? group.groupID.substring(0, i) : null;
    }

    private static Component factionDisplayName(ServerLevel level, String factionID) {
        PlayerTeam team = level.m_6188_().m_83489_(factionID);
        return team != null ? team.m_83364_() : Component.m_237113_(factionID);
    }

    private static void prune(long now) {
        Iterator<Map.Entry<UUID, Long>> it = NEXT_ALERT.entrySet().iterator();
        while (it.hasNext()) {
            if (it.next().getValue() <= now) it.remove();
        }
    }

    public static void reset() {
        NEXT_ALERT.clear();
    }
}
