// Stand-in for Minecraft: only what Village Recruits calls.
package net.minecraft.client;

import net.minecraft.client.gui.screens.Screen;

/** The client of this one process: it holds the open screen and nothing is drawn. */
public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();

    /** screen: the open screen, or null. */
    public Screen f_91080_;

    /** getInstance */
    public static Minecraft m_91087_() {
        return INSTANCE;
    }

    /** setScreen: opens the screen at a 427x240 GUI size and runs its init; null closes the open one. */
    public void m_91152_(Screen screen) {
        f_91080_ = screen;
        if (screen != null) screen.m_6575_(this, 427, 240);
    }
}
