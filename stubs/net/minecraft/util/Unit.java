// Stand-in for Minecraft: only what Village Recruits calls.
package net.minecraft.util;

/** The single-value type. */
public enum Unit {
    INSTANCE
}
