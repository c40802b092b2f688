// Stand-in for Minecraft: only what Village Recruits calls.
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

/** A button: pressing it runs its handler. */
public class Button extends AbstractWidget {
    /** What a press does. */
    public interface OnPress {
        void onPress(Button button);
    }

    private final OnPress onPress;

    protected Button(int x, int y, int width, int height, Component message, OnPress onPress) {
        super(x, y, width, height, message);
        this.onPress = onPress;
    }

    /** A click: runs the handler. */
    public void onPress() {
        onPress.onPress(this);
    }
}
