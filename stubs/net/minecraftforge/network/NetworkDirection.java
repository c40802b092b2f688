// Stand-in for Forge: only what Village Recruits calls.
package net.minecraftforge.network;

// Which way a play message travels.
public enum NetworkDirection {
    PLAY_TO_SERVER, PLAY_TO_CLIENT
}
