package com.example.villagerecruits.special;

import com.talhanation.recruits.world.RecruitsDiplomacyManager;

/** A special type's opinion of another faction type; UNSET = no opinion. */
public enum FactionStance {
    ALLY, ENEMY, NEUTRAL, UNSET;

    /** The matching Recruits relation, or null for UNSET. */
    public RecruitsDiplomacyManager.DiplomacyStatus toDiplomacy() {
        return this == UNSET ? null : RecruitsDiplomacyManager.DiplomacyStatus.valueOf(name());
    }
}
