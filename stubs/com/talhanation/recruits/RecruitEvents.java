// Stand-in for Recruits: only what Village Recruits calls.
package com.talhanation.recruits;

import com.talhanation.recruits.world.RecruitsGroupsSaveData;

/** The live groups manager (set by Main while a server runs). */
public class RecruitEvents {

    public static RecruitsGroupsSaveData recruitsGroupsManager;
}
