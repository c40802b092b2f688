package com.example.villagerecruits.special;

/**
 * How a special faction treats players: HOSTILE attacks any non-allied player,
 * FRIENDLY only fights players at war with it, NEUTRAL lets its hostility record decide.
 */
public enum PlayerStance {
    HOSTILE, NEUTRAL, FRIENDLY
}
