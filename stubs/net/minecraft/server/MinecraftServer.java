// Stand-in for Minecraft: only what Village Recruits calls.
package net.minecraft.server;

public class MinecraftServer {
}
