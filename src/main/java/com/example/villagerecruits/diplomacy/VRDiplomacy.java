package com.example.villagerecruits.diplomacy;

import com.talhanation.recruits.world.RecruitsDiplomacyManager;

import net.minecraft.server.level.ServerLevel;

/**
 * Writes diplomatic relations while flagging them as internal, so that
 * listeners of this mod can tell their own writes apart and let them pass.
 */
public final class VRDiplomacy {

    private static int depth = 0;

    private VRDiplomacy() {
    }

    /** True while we are the ones writing relations. */
    public static boolean isInternalWrite() {
        return depth > 0;
    }

    /** Set a relation in both directions. */
    public static void setSymmetric(RecruitsDiplomacyManager diplo, String a, String b,
                                    RecruitsDiplomacyManager.DiplomacyStatus status,
                                    ServerLevel level) {
        if (diplo == null || a == null || b == null || status == null || level == null) {
            return;
        }
        begin();
        try {
            diplo.setRelation(a, b, status, level);
            diplo.setRelation(b, a, status, level);
        } finally {
            end();
        }
    }

    /** Set one direction only. */
    public static void setOneWay(RecruitsDiplomacyManager diplo, String a, String b,
                                 RecruitsDiplomacyManager.DiplomacyStatus status,
                                 ServerLevel level) {
        if (diplo == null || a == null || b == null || status == null || level == null) {
            return;
        }
        begin();
        try {
            diplo.setRelation(a, b, status, level);
        } finally {
            end();
        }
    }

    public static void begin() {
        depth++;
    }

    public static void end() {
        if (depth > 0) {
            depth--;
        }
    }

    /** Drop the flag outright. */
    public static void reset() {
        depth = 0;
    }
}
