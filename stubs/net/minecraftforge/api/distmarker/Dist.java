// Stand-in for Forge: only what Village Recruits calls.
package net.minecraftforge.api.distmarker;

// Physical side: the game client or the dedicated server.
public enum Dist {
    CLIENT, DEDICATED_SERVER
}
