// Stand-in for Recruits: only what Village Recruits calls.
package com.talhanation.recruits.entities;

/** Marks recruits that fight at range. */
public interface IRangedRecruit {
}
