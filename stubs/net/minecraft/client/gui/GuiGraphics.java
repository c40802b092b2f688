// Stand-in for Minecraft: only what Village Recruits calls.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

/** Drawing calls of a frame; no pixels here: the strings drawn are kept, in order. */
public class GuiGraphics {
    private final List<String> strings = new ArrayList<>();

    /** drawString: returns the end X, here the start (no glyphs). */
    public int m_280056_(Font font, String text, int x, int y, int color, boolean shadow) {
        strings.add(text);
        return x;
    }

    /** drawCenteredString */
    public void m_280137_(Font font, String text, int x, int y, int color) {
        strings.add(text);
    }

    /** The strings drawn so far. */
    public List<String> strings() {
        return strings;
    }
}
