// Stand-in for Minecraft: only what Village Recruits calls.
package net.minecraft.client.gui;

/** The text renderer; screens hand it to GuiGraphics, which keeps the strings drawn. */
public class Font {
}
