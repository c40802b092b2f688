/*
 * Picks, for each faction whose time in NEXT_ATTACK_TIME has passed, one attacking village center
 * and one enemy village center, and launches an assault between them. tick walks every assessment
 * from FactionAssessmentManager and filters enemy pairs by live ENEMY relation, range, attack
 * locks, local strength ratio and group size. It keeps the pair with the highest weighted score.
 * The winning Target then decides how many soldiers to command and whether to reinforce, passes
 * the offline throttle, and goes to AssaultManager.launch. Every path after the cooldown check
 * writes a new next-attack time: a failed search waits RETRY_COOLDOWN, and a launch waits a
 * cooldown scaled by strength.
 */
package com.example.villagerecruits.diplomacy;

import com.example.villagerecruits.assessment.FactionAssessment;
import com.example.villagerecruits.assessment.FactionAssessmentManager;
import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.faction.PlayerAutoOrders;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.example.villagerecruits.npcgroups.VillageNPCGroupManager;
import com.example.villagerecruits.world.OfflineActionThrottle;
import com.talhanation.recruits.FactionEvents;
import com.talhanation.recruits.world.RecruitsDiplomacyManager;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

/**
 * Frakci&oacute;k k&ouml;z&ouml;tti automatikus t&aacute;mad&aacute;sok ind&iacute;t&aacute;sa.
 *
 * Ellens&eacute;ges frakci&oacute;nk&eacute;nt ki&eacute;rt&eacute;keli, melyik falup&aacute;r legyen a t&aacute;mad&oacute;
 * &eacute;s a v&eacute;d&#337;: a helyi er&#337;ar&aacute;ny a f&#337; t&eacute;nyez&#337;, a k&ouml;zels&eacute;g &eacute;s a
 * c&eacute;lfalu &eacute;rt&eacute;ke finomhangol.
 */
public class VillageAutoAttack {

    /** Az egyes falvak k&ouml;zti helyi er&#337;viszonyhoz haszn&aacute;lt sug&aacute;r. */
    private static final double LOCAL_RADIUS = 120;

    /** Minimum ennyi felszerelt katona kell a t&aacute;mad&oacute; falun&aacute;l. */
    private static final int MIN_ATTACKERS = 5;

    /** Ennyi tick m&uacute;lva pr&oacute;b&aacute;lkozunk &uacute;jra, ha nem indult t&aacute;mad&aacute;s. */
    private static final long RETRY_COOLDOWN = 600;

    /** T&aacute;mad&aacute;s pontoz&aacute;s s&uacute;lyai. */
    private static final double W_RATIO = 0.5;
    /**
     * The three score weights sum to 1.0, so the ratio term, which lies in 0..1, can add at most
     * 0.5.
     */
    private static final double W_PROX  = 0.3;
    private static final double W_VALUE = 0.2;

    /**
     * Maps a faction ID to the tick value before which that faction may not search again. A
     * missing entry reads as 0, so a new faction is tried at once; only reset clears the map.
     */
    private static final Map<String, Long> NEXT_ATTACK_TIME = new HashMap<>();

    /**
     * Holds the best candidate found so far for one faction. attCenter is taken from the attacker
     * group's patrolCenter, not from the scanned center, and attGarrison is that group's member
     * count.
     */
    private static final class Target {
        final BlockPos attCenter;
        final VillageFaction defFaction;
        final BlockPos defCenter;
        final double ratio;
        final int defenders;
        final int attGarrison;

        Target(BlockPos attCenter, VillageFaction defFaction, BlockPos defCenter, double ratio, int defenders,
               int attGarrison) {
            this.attCenter = attCenter;
            this.defFaction = defFaction;
            this.defCenter = defCenter;
            this.ratio = ratio;
            this.defenders = defenders;
            this.attGarrison = attGarrison;
        }
    }

    /**
     * Returns before touching any state when attacks are disabled or no diplomacy manager exists.
     */
    public static void tick(ServerLevel level) {
        if (!VRConfig.COMMON.ATTACK_ENABLED.get()) return;
        RecruitsDiplomacyManager diplo = FactionEvents.recruitsDiplomacyManager;
        if (diplo == null) return;

        int radius = VRConfig.COMMON.ATTACK_RADIUS.get();
        // Squared once, so each pair is compared without a square root; the cast to double keeps
        // the product from overflowing int.
        double radiusSq = (double) radius * radius;
        double minRatio = VRConfig.COMMON.ATTACK_MIN_STRENGTH_RATIO.get();
        int minGarrison = VRConfig.COMMON.ATTACK_MIN_GARRISON.get();
        long baseCooldown = VRConfig.COMMON.ATTACK_BASE_COOLDOWN.get();
        long now = level.m_46467_();
        // Kept at 1 or more, so the economy share below never divides by zero.
        int maxEco = Math.max(1, VRConfig.COMMON.MAX_ECONOMY_POINTS.get());

        for (FactionAssessment att : FactionAssessmentManager.getAll()) {
            if (att == null || att.enemies.isEmpty() || att.factionID == null) continue;
            // Any faction that is not an AI village faction counts as player-owned and may only
            // attack from centers where PlayerAutoOrders allows it.
            boolean playerFaction = !VillageFactionManager.isAiVillageFaction(att.factionID);

            long next = NEXT_ATTACK_TIME.getOrDefault(att.factionID, 0L);
            if (now < next) continue;

            VillageFaction attFaction = VillageFactionManager.getFaction(att.factionID);
            if (attFaction == null) {
                // A faction with no record still gets the retry cooldown, so it is not looked up
                // again on every tick.
                NEXT_ATTACK_TIME.put(att.factionID, now + RETRY_COOLDOWN);
                continue;
            }

            /** Legjobb t&aacute;mad&aacute;si ir&aacute;ny ennek a frakci&oacute;nak */
            Target best = null;
            double bestScore = Double.NEGATIVE_INFINITY;

            for (String enemyID : att.enemies) {
                FactionAssessment def = FactionAssessmentManager.get(enemyID);
                if (def == null || def.centers.isEmpty()) continue;
                // Being listed in enemies is not enough; the live diplomacy relation must also be
                // ENEMY.
                if (diplo.getRelation(att.factionID, enemyID) != RecruitsDiplomacyManager.DiplomacyStatus.ENEMY) continue;
                VillageFaction defFaction = VillageFactionManager.getFaction(enemyID);
                if (defFaction == null) continue;

                for (BlockPos attCenter : att.centers) {
                    if (playerFaction && !PlayerAutoOrders.isAttackEnabled(level, attCenter)) continue;
                    for (BlockPos defCenter : def.centers) {
                        double distSq = attCenter.m_123331_(defCenter);
                        // m_123331_ is compared with radiusSq, so it is used as a squared
                        // distance; pairs beyond ATTACK_RADIUS are skipped.
                        if (distSq > radiusSq) continue;

                        /** Deconfliction: ha m&aacute;r van aktu&aacute;lis ostrom egy m&aacute;sik frakci&oacute; ir&aacute;ny&aacute;b&oacute;l
                         *  ennek a falunak, ne m&eacute;g egyet adjunk hozz&aacute; */
                        if (AttackLockManager.isContestedByOther(level, defCenter, att.factionID, now)) continue;

                        /** Relat&iacute;v er&#337; helyi szinten: csak a k&eacute;t falu k&ouml;rny&eacute;k&eacute;n l&eacute;v&#337;
                         *  egys&eacute;geket n&eacute;zz&uuml;k. */
                        double attLocal = att.localStrengthNear(attCenter, LOCAL_RADIUS);
                        double defLocal = def.localStrengthNear(defCenter, LOCAL_RADIUS);
                        double tot = attLocal + defLocal;
                        // With no local strength on either side the ratio defaults to an even 0.5;
                        // otherwise it is the attacker's share, so 60 against 40 gives 0.6.
                        double ratio = tot <= 0 ? 0.5 : attLocal / tot;
                        if (ratio < minRatio) continue;

                        /** A t&aacute;mad&oacute; falun legyen el&eacute;g nagy parancsnokolhat&oacute; csoport */
                        VillageNPCGroupManager.NPCGroup attGroup = VillageNPCGroupManager.findVillageGroupNear(level, att.factionID, attCenter, LOCAL_RADIUS);
                        // The group must cover the garrison that stays home plus MIN_ATTACKERS;
                        // with minGarrison 4 it needs at least 9 members.
                        if (attGroup == null || attGroup.members.size() < minGarrison + MIN_ATTACKERS) continue;

                        /** Pontsz&aacute;m: er&#337;ar&aacute;ny, k&ouml;zels&eacute;g &eacute;s a c&eacute;lfalu &eacute;rt&eacute;ke s&uacute;lyozva */
                        double proximity = 1.0 - Math.sqrt(distSq) / radius;
                        /** A c&eacute;lfalu &eacute;rt&eacute;ke: gazdas&aacute;gi pontok &eacute;s a v&eacute;d&#337; falvainak sz&aacute;ma */
                        double defValue = 0.5 * ((double) defFaction.economyPoints / maxEco)
                                + 0.5 * (Math.min(def.villageCount, 5) / 5.0);

                        // Proximity is 1 at distance 0 and 0 at the radius edge. Example: ratio
                        // 0.7, distance 60 with radius 120 (proximity 0.5) and defValue 0.4 give
                        // 0.35 + 0.15 + 0.08 = 0.58.
                        double score = W_RATIO * ratio + W_PROX * proximity + W_VALUE * defValue;
                        // The strict comparison keeps the first pair found on a tie, and the
                        // defender group lookup runs only when a new best appears.
                        if (score > bestScore) {
                            bestScore = score;
                            /** A v&eacute;d&#337;k sz&aacute;ma a c&eacute;lfalu csoportj&aacute;b&oacute;l;
                             *  ha nincs csoport, 1 */
                            VillageNPCGroupManager.NPCGroup defGroup = VillageNPCGroupManager.findVillageGroupNear(level, enemyID, defCenter, LOCAL_RADIUS);
                            // No group near the defending center counts as one defender.
                            int defenders = defGroup != null ? defGroup.members.size() : 1;
                            best = new Target(attGroup.patrolCenter, defFaction, defCenter,
                                    ratio, defenders, attGroup.members.size());
                        }
                    }
                }
            }

            if (best == null) {
                // With no valid pair, the faction waits the short retry before searching again.
                NEXT_ATTACK_TIME.put(att.factionID, now + RETRY_COOLDOWN);
                continue;
            }

            /** Szorz&oacute; a v&eacute;d&#337;k sz&aacute;m&aacute;hoz az er&#337;ar&aacute;ny &eacute;s a v&aacute;llalhat&oacute; vesztes&eacute;g alapj&aacute;n. */
            int defenders = Math.max(1, best.defenders);
            /** Szabad katon&aacute;k a minim&aacute;lis helyőrs&eacute;g &eacute;s a parancsnok levon&aacute;sa ut&aacute;n */
            int spare = Math.max(0, best.attGarrison - minGarrison - 1);
            /** P&oacute;tolhat&oacute;-e a vesztes&eacute;g: t&ouml;bb falu van m&eacute;g, vagy legal&aacute;bb k&eacute;tszeres
             *  szabad l&eacute;tsz&aacute;m a v&eacute;d&#337;kh&ouml;z k&eacute;pest */
            boolean canAffordLoss = att.villageCount >= 2 || spare >= defenders * 2;
            // The tier multiplies the defender count. A ratio of 0.66 or more with affordable
            // losses gives 2.5. A ratio of 0.55 or more with affordable losses, or 0.6 or more
            // without, gives 1.5. Anything weaker gives 0.8.
            double tier;
            if (best.ratio >= 0.66 && canAffordLoss) tier = 2.5;
            else if (best.ratio >= 0.55 && canAffordLoss) tier = 1.5;
            else if (best.ratio >= 0.6) tier = 1.5;
            else tier = 0.8;
            // Example: ratio 0.7 with 4 defenders and affordable losses gives ceil(10) = 10
            // soldiers; ratio 0.5 with 4 defenders gives ceil(3.2) = 4, which is raised to the
            // floor of 5.
            int commandedAmount = Math.max(5, (int) Math.ceil(tier * defenders));

            // Reinforcement is asked for only when the config allows it and the commanded amount
            // exceeds the spare soldiers.
            boolean reinforce = VRConfig.COMMON.ATTACK_REINFORCE_ENABLED.get() && commandedAmount > spare;
            if (VRConfig.COMMON.OFFLINE_BATTLE_LOADING_ENABLED.get()
                    && !OfflineActionThrottle.canStart(level, OfflineActionThrottle.Kind.WORLD, best.attCenter, best.defCenter)) {
                // When offline battle loading is on and the throttle refuses, the faction waits
                // the retry cooldown instead of launching.
                NEXT_ATTACK_TIME.put(att.factionID, now + RETRY_COOLDOWN);
                continue;
            }
            AssaultManager.launch(level, attFaction, best.attCenter, best.defFaction, best.defCenter,
                    reinforce, commandedAmount);
            // Recorded after the launch, so the throttle counts this assault against later starts.
            OfflineActionThrottle.noteStarted(level, OfflineActionThrottle.Kind.WORLD, best.attCenter, best.defCenter);
            double aggression = clamp(1.5 - best.ratio, 0.5, 1.5);
            // A stronger attacker rests less: ratio 0.8 gives 0.7 times baseCooldown, and ratio
            // 0.3 gives 1.2 times. The m_188503_(600) call adds a varying term on top.
            long cooldown = (long) (baseCooldown * aggression) + level.f_46441_.m_188503_(600);
            NEXT_ATTACK_TIME.put(att.factionID, now + cooldown);
        }
    }

    private static double clamp(double v, double min, double max) {
        return v < min ? min : (v > max ? max : v);
    }

    /**
     * Drops all faction cooldowns, so every faction may attack on the next tick.
     */
    public static void reset() {
        NEXT_ATTACK_TIME.clear();
    }
}
