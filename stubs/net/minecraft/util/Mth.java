// Stand-in for Minecraft: only what Village Recruits calls.
package net.minecraft.util;

/** Small math helpers. */
public final class Mth {
    private Mth() {
    }

    /** clamp */
    public static int m_14045_(int value, int min, int max) {
        return Math.min(Math.max(value, min), max);
    }

    /** floor */
    public static int m_14107_(double value) {
        return (int) Math.floor(value);
    }
}
