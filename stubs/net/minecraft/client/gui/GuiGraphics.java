// Stand-in for Minecraft: only what Village Recruits calls.
package net.minecraft.client.gui;

/** Drawing calls of a frame; nothing is drawn here. */
public class GuiGraphics {
    /** drawString: returns the end X, here the start (no glyphs). */
    public int m_280056_(Font font, String text, int x, int y, int color, boolean shadow) {
        return x;
    }

    /** drawCenteredString */
    public void m_280137_(Font font, String text, int x, int y, int color) {
    }
}
