// Stand-in for Minecraft: only what Village Recruits calls.
package net.minecraft.commands;

public class CommandSourceStack {
}
