// Stand-in for Minecraft: only what Village Recruits calls.
package net.minecraft.world;

public enum InteractionHand {
    MAIN_HAND
}
