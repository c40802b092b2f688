// Stand-in for Minecraft: the dedicated server start.
package net.minecraft.server;

public class Main {
    public static void main(String[] args) {
    }
}
