// Stand-in for Minecraft: only what Village Recruits calls.
package net.minecraft.server.level;

public class ServerPlayer extends net.minecraft.world.entity.player.Player {
}
