// Stand-in for Minecraft: only what Village Recruits calls.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratableEntry;
import net.minecraft.network.chat.Component;

/** A screen: keeps its widgets and their handlers; what it draws goes to the GuiGraphics given. */
public abstract class Screen implements Renderable {
    /** Whether a Shift key counts as held (tests set it). */
    public static boolean shiftDown;

    protected final Component f_96539_;
    /** width, height in GUI pixels */
    public int f_96543_, f_96544_;
    protected Font f_96547_ = new Font();
    private final List<GuiEventListener> widgets = new ArrayList<>();

    protected Screen(Component title) {
        this.f_96539_ = title;
    }

    /** init(Minecraft, width, height): sizes the screen and builds its widgets afresh. */
    public final void m_6575_(Minecraft minecraft, int width, int height) {
        f_96543_ = width;
        f_96544_ = height;
        m_169413_();
        m_7856_();
    }

    /** init: builds the widgets. */
    protected void m_7856_() {
    }

    /** addRenderableWidget */
    protected <T extends GuiEventListener & Renderable & NarratableEntry> T m_142416_(T widget) {
        widgets.add(widget);
        return widget;
    }

    /** clearWidgets */
    protected void m_169413_() {
        widgets.clear();
    }

    /** onClose: the client closes this screen. */
    public void m_7379_() {
        Minecraft.m_91087_().m_91152_(null);
    }

    /** isPauseScreen */
    public boolean m_7043_() {
        return true;
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
    }

    /** renderBackground */
    public void m_280273_(GuiGraphics graphics) {
    }

    /** hasShiftDown */
    public static boolean m_96638_() {
        return shiftDown;
    }

    /** The widgets, in the order added. */
    public List<GuiEventListener> getWidgets() {
        return widgets;
    }

    /** getTitle */
    public Component m_96636_() {
        return f_96539_;
    }
}
