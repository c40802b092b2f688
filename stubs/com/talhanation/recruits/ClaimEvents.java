// Stand-in for Recruits: only what Village Recruits calls.
package com.talhanation.recruits;

import com.talhanation.recruits.world.RecruitsClaimManager;

/** The live claim manager (set by Main while a server runs). */
public class ClaimEvents {

    public static RecruitsClaimManager recruitsClaimManager;
}
