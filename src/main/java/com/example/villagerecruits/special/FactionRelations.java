package com.example.villagerecruits.special;

import com.example.villagerecruits.diplomacy.VRDiplomacy;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.example.villagerecruits.structures.workers.PlayerBuildConsent;
import com.talhanation.recruits.FactionEvents;
import com.talhanation.recruits.world.RecruitsDiplomacyManager;

import net.minecraft.server.level.ServerLevel;

/**
 * Derives the starting relations of a special faction from the stances its
 * type holds toward other faction types, and applies them through
 * {@link VRDiplomacy}.
 */
public final class FactionRelations {

    private FactionRelations() {}

    /** The faction's special type, or {@code "normal"} when it has none. */
    public static String typeIdOf(String factionId) {
        VillageFaction f = VillageFactionManager.getFaction(factionId);
        return (f != null && f.specialType != null) ? f.specialType : "normal";
    }

    /**
     * The stance a newly-created faction starts with toward another: each side's
     * opinion is read, and any ENEMY wins outright, then any ALLY, then any
     * NEUTRAL.  Returns {@link FactionStance#UNSET} when neither has an opinion.
     */
    public static FactionStance initialStance(String aId, String bId) {
        SpecialFactionType ta = typeOf(aId), tb = typeOf(bId);
        if (ta == null && tb == null) return FactionStance.UNSET;
        FactionStance sa = ta == null ? FactionStance.UNSET : ta.stanceToward(typeIdOf(bId));
        FactionStance sb = tb == null ? FactionStance.UNSET : tb.stanceToward(typeIdOf(aId));
        if (sa == FactionStance.ENEMY || sb == FactionStance.ENEMY) return FactionStance.ENEMY;
        if (sa == FactionStance.ALLY || sb == FactionStance.ALLY) return FactionStance.ALLY;
        if (sa == FactionStance.NEUTRAL || sb == FactionStance.NEUTRAL) return FactionStance.NEUTRAL;
        return FactionStance.UNSET;
    }

    /** Both sides' bias toward each other, summed and clamped to [-1, 1]. */
    public static double bias(String aId, String bId) {
        SpecialFactionType ta = typeOf(aId), tb = typeOf(bId);
        if (ta == null && tb == null) return 0.0;
        double v = (ta == null ? 0 : ta.biasToward(typeIdOf(bId)))
                + (tb == null ? 0 : tb.biasToward(typeIdOf(aId)));
        return Math.max(-1.0, Math.min(1.0, v));
    }

    /**
     * Set the initial relations for a just-created faction against every
     * existing faction.  Skipped when Recruits' diplomacy manager is not live.
     */
    public static void applyInitialRelations(ServerLevel level, String newFactionId) {
        RecruitsDiplomacyManager diplo = FactionEvents.recruitsDiplomacyManager;
        if (diplo == null || level == null || newFactionId == null) return;
        for (VillageFaction other : VillageFactionManager.getAllFactions()) {
            if (other == null || other.id.equals(newFactionId)) continue;
            FactionStance s = initialStance(newFactionId, other.id);
            RecruitsDiplomacyManager.DiplomacyStatus status = s.toDiplomacy();
            if (status == null) continue;                 // UNSET -> leave the relation untouched
            // Never start an alliance with a player faction.
            if (status == RecruitsDiplomacyManager.DiplomacyStatus.ALLY
                    && PlayerBuildConsent.isPlayerFaction(other.id)) continue;
            VRDiplomacy.setSymmetric(diplo, newFactionId, other.id, status, level);
        }
    }

    private static SpecialFactionType typeOf(String factionId) {
        return SpecialFactionManager.typeOf(VillageFactionManager.getFaction(factionId));
    }
}
