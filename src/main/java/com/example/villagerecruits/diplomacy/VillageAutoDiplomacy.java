/*
 * Re-rolls the diplomatic status of neighboring faction pairs in which at least one side is an AI
 * village faction. tick visits each unordered pair once and skips pairs still cooling down in
 * PAIR_COOLDOWNS. It asks decide for a new status from the AI side's view, which uses strength
 * ratio, proximity, shared enemies, a common larger neighbor, configured biases, FactionRelations
 * bias and one random draw. A change must pass the peace lock and PlayerDiplomacyConsent before
 * setSymmetricRelation applies and announces it, and a fresh war then runs callToArms for both
 * sides' allies. aiWouldAccept, freezePair and onWarDeclared let other code reuse the same
 * decision, cooldowns and ally calls.
 */
package com.example.villagerecruits.diplomacy;

import com.example.villagerecruits.announce.VillageAnnouncer;
import com.example.villagerecruits.assessment.FactionAssessment;
import com.example.villagerecruits.assessment.FactionAssessmentManager;
import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.example.villagerecruits.special.FactionRelations;
import com.talhanation.recruits.FactionEvents;
import com.talhanation.recruits.world.RecruitsDiplomacyManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

/**
 * Frakciók közötti automatikus diplomácia (semleges / szövetséges / ellenséges):
 * erőarány, közelség, közös ellenség és a frakciók közti beállítottság alapján.
 *
 * Ha egy frakció háborúba lép, szövetségesei adott eséllyel csatlakoznak,
 * különben semlegessé válnak vele szemben.
 */
public class VillageAutoDiplomacy {

    /** A közelség számításához használt távolság */
    public static final double NEARBY_RADIUS = 500;

    /** Ennyi tick után változhat újra egy pár viszonya */
    private static final long PAIR_COOLDOWN = 3600;

    /** Frakciópár -> a következő lehetséges váltás ideje */
    private static final Map<String, Long> PAIR_COOLDOWNS = new HashMap<>();

    /** A FactionRelations-beállítottság súlyai. */
    private static final double BIAS_WAR_WEIGHT = 0.45;

    /**
     * A positive FactionRelations bias lowers war chance and raises ally chance by 0.45 per unit;
     * for peace and holding an alliance it counts 0.20 per unit, and a negative bias works the
     * other way.
     */
    private static final double BIAS_ALLY_WEIGHT = 0.45;

    private static final double BIAS_PEACE_WEIGHT = 0.20;

    private static final double BIAS_HOLD_WEIGHT = 0.20;

    /**
     * Returns before touching any state when diplomacy is disabled or no diplomacy manager exists.
     */
    public static void tick(ServerLevel level) {
        if (!VRConfig.COMMON.DIPLOMACY_ENABLED.get()) return;
        RecruitsDiplomacyManager diplo = FactionEvents.recruitsDiplomacyManager;
        if (diplo == null) return;

        long now = level.m_46467_();
        /** Másolaton iterálunk. */
        List<FactionAssessment> all = new ArrayList<>(FactionAssessmentManager.getAll());
        for (FactionAssessment a : all) {
            if (a == null) continue;
            for (String bID : a.nearbyFactions) {
                /** Minden párt csak egyszer nézünk */
                if (a.factionID.compareTo(bID) >= 0) continue;
                /** Legalább az egyik fél AI falufrakció legyen. */
                if (!VillageFactionManager.isAiVillageFaction(a.factionID)
                        && !VillageFactionManager.isAiVillageFaction(bID)) continue;
                FactionAssessment b = FactionAssessmentManager.get(bID);
                if (b == null) continue;

                // Only the ID that sorts lower reaches this point as a, so the key is always
                // smaller|larger, matching the key freezePair builds.
                String pairKey = a.factionID + "|" + bID;
                // A missing entry reads as 0, so a pair never seen before is open at once.
                if (now < PAIR_COOLDOWNS.getOrDefault(pairKey, 0L)) continue;

                RecruitsDiplomacyManager.DiplomacyStatus current = diplo.getRelation(a.factionID, bID);
                /** Az AI fél szemszögéből döntünk. */
                RecruitsDiplomacyManager.DiplomacyStatus next = VillageFactionManager.isAiVillageFaction(a.factionID)
                        ? decide(level, a, b, current) : decide(level, b, a, current);

                /** Béke-zár alatt az ellenségességből nem lehet kilépni. */
                if (current == RecruitsDiplomacyManager.DiplomacyStatus.ENEMY
                        && next != RecruitsDiplomacyManager.DiplomacyStatus.ENEMY
                        && AssaultManager.isPeaceLocked(level, a.factionID, bID, now)) {
                    // A peace-locked war keeps its status and gets no pair cooldown here, so it is
                    // checked again on the next tick.
                    continue;
                }
                // A null or unchanged result leaves both the relation and the pair cooldown
                // untouched.
                if (next != null && next != current) {
                    /** A játékos-beleegyezés elkaphatja a váltást. */
                    if (PlayerDiplomacyConsent.interceptPair(level, a.factionID, bID, next)) {
                        /** Ilyenkor is cooldown kerül a párra. */
                        PAIR_COOLDOWNS.put(pairKey, now + PAIR_COOLDOWN);
                        continue;
                    }
                    setSymmetricRelation(diplo, a.factionID, bID, next, level);
                    // The cooldown is set only after a change is actually applied.
                    PAIR_COOLDOWNS.put(pairKey, now + PAIR_COOLDOWN);

                    /** Ellenségessé váláskor mindkét fél szövetségeseit hívjuk. */
                    if (next == RecruitsDiplomacyManager.DiplomacyStatus.ENEMY
                            && current != RecruitsDiplomacyManager.DiplomacyStatus.ENEMY) {
                        // Only a fresh move into ENEMY calls allies; a war that continues does
                        // not.
                        callToArms(level, diplo, a.factionID, bID);
                        callToArms(level, diplo, bID, a.factionID);
                    }
                }
            }
        }
    }

    /**
     * Új státusz kiválasztása; ellenségből közvetlenül szövetség nem lehet.
     */
    private static RecruitsDiplomacyManager.DiplomacyStatus decide(ServerLevel level, FactionAssessment a, FactionAssessment b,
                                                                   RecruitsDiplomacyManager.DiplomacyStatus current) {
        // The thresholds below read ratio as a's relative strength, where more than 0.6 counts as
        // dominant.
        double ratio = FactionAssessmentManager.relativeStrength(a, b);
        double proximity = proximity(a, b);
        boolean sharedEnemy = sharesEnemy(a, b);
        /** Véletlen szám 0..1 között */
        double r = level.f_46441_.m_188500_();

        double warBias = VRConfig.COMMON.DIPLOMACY_WAR_BIAS.get();
        double allyBias = VRConfig.COMMON.DIPLOMACY_ALLY_BIAS.get();
        double sharedBonus = VRConfig.COMMON.DIPLOMACY_SHARED_ENEMY_ALLY_BONUS.get();
        double multiWarPen = VRConfig.COMMON.DIPLOMACY_MULTI_WAR_PENALTY.get();
        double peaceBias = VRConfig.COMMON.DIPLOMACY_PEACE_BIAS.get();
        double allyBreakBias = VRConfig.COMMON.DIPLOMACY_ALLY_BREAK_BIAS.get();
        double ambition = VRConfig.COMMON.DIPLOMACY_AMBITION.get();
        double survivalBonus = VRConfig.COMMON.DIPLOMACY_SURVIVAL_ALLY_BONUS.get();

        /** Közös, náluk nagyobb szomszéd fenyegeti mindkettőt */
        boolean survivalPressure = sharesExpandingThreat(a, b);

        /** A két frakció közti beállítottság (FactionRelations) */
        double bias = FactionRelations.bias(a.factionID, b.factionID);

        // Dominance removes the multi-war penalty and cuts ally chance to 30%; at war it removes
        // the enemy-count peace bonus and cuts peace chance to 40%.
        boolean dominant = ratio > 0.6;
        if (current == RecruitsDiplomacyManager.DiplomacyStatus.NEUTRAL) {
            /** Semleges: háború vagy szövetség esélye */
            double enemyChance = warBias;
            if (ratio > 0.5) enemyChance += (ratio - 0.5) * 1.2 * ambition;
            if (ratio < 0.35) enemyChance -= (0.35 - ratio) * 1.0;
            if (!dominant) enemyChance -= a.enemyCount() * multiWarPen;
            // Example: warBias 0.1, ratio 0.7 and ambition 1 give 0.1 + 0.24 = 0.34; proximity 0.5
            // scales this by 0.8 to 0.272, and a bias of 0.2 then subtracts 0.09 for 0.182.
            enemyChance *= 0.6 + 0.4 * proximity;

            enemyChance -= bias * BIAS_WAR_WEIGHT;
            enemyChance = clamp(enemyChance, 0, 0.95);

            double allyChance = allyBias;
            if (ratio < 0.4) allyChance += (0.4 - ratio) * 1.2;
            if (sharedEnemy) allyChance += sharedBonus;
            // Survival pressure is applied after war chance was clamped; it adds the ally bonus
            // and keeps only 40% of the war chance.
            if (survivalPressure) { allyChance += survivalBonus; enemyChance *= 0.4; }
            if (dominant) allyChance *= 0.3;
            allyChance += bias * BIAS_ALLY_WEIGHT;
            allyChance = clamp(allyChance, 0, 0.9);

            // The single draw r splits 0..1 into bands: below enemyChance means war, the next band
            // as wide as allyChance means alliance, and the rest stays neutral. When the two
            // chances sum past 1, neutral cannot come up.
            if (r < enemyChance) return RecruitsDiplomacyManager.DiplomacyStatus.ENEMY;
            if (r < enemyChance + allyChance) return RecruitsDiplomacyManager.DiplomacyStatus.ALLY;
            return RecruitsDiplomacyManager.DiplomacyStatus.NEUTRAL;
        }

        if (current == RecruitsDiplomacyManager.DiplomacyStatus.ALLY) {
            /** Szövetség felbontásának esélye */
            double breakChance = allyBreakBias;
            if (ratio < 0.35) breakChance += 0.10;
            if (ratio > 0.65) breakChance += (ratio - 0.65) * 1.0 * ambition;
            if (!sharedEnemy) breakChance += 0.05;
            breakChance -= bias * BIAS_HOLD_WEIGHT;
            if (survivalPressure) breakChance *= 0.3;
            breakChance = clamp(breakChance, 0, 0.8);

            if (r < breakChance) {
                // A broken alliance turns into war only when ratio is above 0.65; otherwise it
                // becomes neutral.
                return (dominant && ratio > 0.65) ? RecruitsDiplomacyManager.DiplomacyStatus.ENEMY
                        : RecruitsDiplomacyManager.DiplomacyStatus.NEUTRAL;
            }
            return RecruitsDiplomacyManager.DiplomacyStatus.ALLY;
        }

        if (current == RecruitsDiplomacyManager.DiplomacyStatus.ENEMY) {
            /** Ellenség: a békekötés esélye */
            double peaceChance = peaceBias;
            if (!dominant) peaceChance += a.enemyCount() * 0.03;
            if (ratio < 0.35) peaceChance += 0.10;
            // Distance makes peace slightly likelier, adding up to 0.04 when proximity is 0.
            peaceChance += (1.0 - proximity) * 0.04;
            if (dominant) peaceChance *= 0.4;
            peaceChance += bias * BIAS_PEACE_WEIGHT;
            peaceChance = clamp(peaceChance, 0, 0.6);
            if (r < peaceChance) return RecruitsDiplomacyManager.DiplomacyStatus.NEUTRAL;
            return RecruitsDiplomacyManager.DiplomacyStatus.ENEMY;
        }
        // Reached only for a status other than the three handled above; tick treats null as no
        // change.
        return null;
    }

    /** A háborúba lépő frakció (warFaction) szövetségesei ALLY_JOIN_WAR_CHANCE
     * eséllyel maguk is hadat üzennek az ellenségnek; különben semlegessé
     * válnak a warFaction-nel szemben. */
    private static void callToArms(ServerLevel level, RecruitsDiplomacyManager diplo, String warFaction, String enemy) {
        if (!VRConfig.COMMON.ALLY_CALL_TO_ARMS_ENABLED.get()) return;
        // Reads the war faction's raw relation map; a missing or empty map means there are no
        // allies to call.
        Map<String, RecruitsDiplomacyManager.DiplomacyStatus> rels = diplo.diplomacyMap.get(warFaction);
        if (rels == null || rels.isEmpty()) return;

        // Allies are collected first, so the loop below does not iterate the live map while
        // relations are being set.
        List<String> allies = new ArrayList<>();
        for (Map.Entry<String, RecruitsDiplomacyManager.DiplomacyStatus> e : rels.entrySet()) {
            if (e.getValue() == RecruitsDiplomacyManager.DiplomacyStatus.ALLY) allies.add(e.getKey());
        }
        double joinChance = VRConfig.COMMON.ALLY_JOIN_WAR_CHANCE.get();
        for (String ally : allies) {
            // The two warring factions themselves are never treated as allies here.
            if (ally.equals(enemy) || ally.equals(warFaction)) continue;
            /** Aki már ellensége az ellenfélnek, azt kihagyjuk */
            if (diplo.getRelation(ally, enemy) == RecruitsDiplomacyManager.DiplomacyStatus.ENEMY) continue;
            /** A játékos-beleegyezés elkaphatja a lépést */
            if (PlayerDiplomacyConsent.interceptAction(level, ally, enemy,
                    RecruitsDiplomacyManager.DiplomacyStatus.ENEMY,
                    warFaction, RecruitsDiplomacyManager.DiplomacyStatus.NEUTRAL)) continue;
            // Each ally rolls separately: below joinChance it declares war on the enemy; otherwise
            // it ends the alliance by turning neutral toward the war faction.
            if (level.f_46441_.m_188500_() < joinChance) {
                setSymmetricRelation(diplo, ally, enemy, RecruitsDiplomacyManager.DiplomacyStatus.ENEMY, level);
            } else {
                setSymmetricRelation(diplo, ally, warFaction, RecruitsDiplomacyManager.DiplomacyStatus.NEUTRAL, level);
            }
        }
    }

    /**
     * Every relation change in this class passes through here, so each one is both applied through
     * VRDiplomacy and announced.
     */
    private static void setSymmetricRelation(RecruitsDiplomacyManager diplo, String x, String y, RecruitsDiplomacyManager.DiplomacyStatus status, ServerLevel level) {
        VRDiplomacy.setSymmetric(diplo, x, y, status, level);
        /** Real-time diplomacy event - decision is made, now talk about it. */
        VillageAnnouncer.announceDiplomacy(level, x, y, status);
    }

    /**
     * Runs the AI's own decision logic ({@link #decide}) for the given faction
     * toward {@code otherFactionId} and reports whether it would land on
     * {@code requested}.
     */
    public static boolean aiWouldAccept(ServerLevel level, String aiFactionId,
                                          String otherFactionId,
                                          RecruitsDiplomacyManager.DiplomacyStatus requested) {
        RecruitsDiplomacyManager diplo = FactionEvents.recruitsDiplomacyManager;
        // Any missing input or manager answers false rather than failing.
        if (diplo == null || aiFactionId == null || otherFactionId == null
                || requested == null) return false;
        FactionAssessment a = FactionAssessmentManager.get(aiFactionId);
        FactionAssessment b = FactionAssessmentManager.get(otherFactionId);
        if (a == null || b == null) {
            // When either assessment is missing, one forced recompute is tried and the lookup is
            // repeated; if it is still missing, the answer is false.
            FactionAssessmentManager.forceRecompute(level);
            a = FactionAssessmentManager.get(aiFactionId);
            b = FactionAssessmentManager.get(otherFactionId);
        }
        if (a == null || b == null) return false;
        // decide makes a fresh random draw, so repeated calls for the same pair can give different
        // answers.
        RecruitsDiplomacyManager.DiplomacyStatus decided =
                decide(level, a, b, diplo.getRelation(aiFactionId, otherFactionId));
        return decided == requested;
    }

    /**
     * Cooldown beállítása egy frakciópárra, hogy az automatikus ciklus
     * ne változtasson rajta azonnal.
     */
    public static void freezePair(String a, String b, long now) {
        if (a == null || b == null || a.equals(b)) return;
        // The key puts the smaller ID first, as tick does, so freezing in either order hits the
        // entry that tick reads.
        String key = a.compareTo(b) < 0 ? a + "|" + b : b + "|" + a;
        PAIR_COOLDOWNS.put(key, now + PAIR_COOLDOWN);
    }

    /**
     * Hadüzenet után mindkét fél szövetségeseit hívja ({@code callToArms}).
     */
    public static void onWarDeclared(ServerLevel level, String a, String b) {
        RecruitsDiplomacyManager diplo = FactionEvents.recruitsDiplomacyManager;
        // Sets no pair cooldown and does not change the relation between a and b; it only calls
        // the allies on both sides.
        if (diplo == null || a == null || b == null || a.equals(b)) return;
        callToArms(level, diplo, a, b);
        callToArms(level, diplo, b, a);
    }

    /** Közelség 0..1 a két frakció legközelebbi központjai alapján;
     *  minél közelebb, annál nagyobb. */
    private static double proximity(FactionAssessment a, FactionAssessment b) {
        double bestSq = Double.MAX_VALUE;
        for (BlockPos pa : a.centers) {
            for (BlockPos pb : b.centers) {
                double d = pa.m_123331_(pb);
                if (d < bestSq) bestSq = d;
            }
        }
        // If either side has no centers, bestSq stays untouched and proximity is 0.
        if (bestSq == Double.MAX_VALUE) return 0;
        // Example: nearest centers 200 apart give 1 - 200/500 = 0.6, and a distance of 500 or more
        // clamps to 0.
        double p = 1.0 - Math.sqrt(bestSq) / NEARBY_RADIUS;
        return clamp(p, 0, 1);
    }

    /** Van-e közös ellenségük. */
    private static boolean sharesEnemy(FactionAssessment a, FactionAssessment b) {
        // Returns true at the first enemy of a that b also lists.
        for (String e : a.enemies) if (b.enemies.contains(e)) return true;
        return false;
    }

    /** Van-e mindkettőjük közelében egy harmadik frakció, amelynek egynél több
     *  és mindkettőjüknél több faluja van. */
    private static boolean sharesExpandingThreat(FactionAssessment a, FactionAssessment b) {
        for (String x : a.nearbyFactions) {
            if (x.equals(a.factionID) || x.equals(b.factionID)) continue;
            if (!b.nearbyFactions.contains(x)) continue;
            FactionAssessment xa = FactionAssessmentManager.get(x);
            // Example: with a holding 2 villages and b holding 1, a shared neighbor with 3 counts
            // as a threat, but one with 2 only ties a and does not.
            if (xa != null && xa.villageCount > 1
                    && xa.villageCount > a.villageCount
                    && xa.villageCount > b.villageCount) return true;
        }
        return false;
    }

    private static double clamp(double v, double min, double max) {
        return v < min ? min : (v > max ? max : v);
    }

    /**
     * Clears every pair cooldown, so all pairs may change on the next tick.
     */
    public static void reset() {
        PAIR_COOLDOWNS.clear();
    }
}
