// Stand-in for Minecraft: only what Village Recruits calls.
package net.minecraft.server.packs;

public enum PackType {
    CLIENT_RESOURCES, SERVER_DATA
}
