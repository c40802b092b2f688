// Stand-in for Minecraft: only what Village Recruits calls.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;

/** A one-line text field of at most 32 characters (the game's default length). */
public class EditBox extends AbstractWidget {
    private String value = "";

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
    }

    /** setValue */
    public void m_94144_(String value) {
        // Here null empties it; the game ignores null.
        this.value = value == null ? "" : value.substring(0, Math.min(value.length(), 32));
    }

    /** getValue */
    public String m_94155_() {
        return value;
    }
}
