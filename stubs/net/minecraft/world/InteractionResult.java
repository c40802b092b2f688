// Stand-in for Minecraft: only what Village Recruits calls.
package net.minecraft.world;

public enum InteractionResult {
    SUCCESS, PASS, FAIL
}
