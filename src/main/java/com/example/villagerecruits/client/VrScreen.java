package com.example.villagerecruits.client;

import com.example.villagerecruits.network.S2CEditorResult;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.gui.widget.ExtendedButton;

/** Base of the /vr panel and the editors: rebuilt in place when new data arrives; the game keeps running. */
@OnlyIn(Dist.CLIENT)
public abstract class VrScreen extends Screen {
    protected VrScreen(String title) { super(Component.m_237113_(title)); }

    /** Rebuilds the widgets from the current data. */
    public void refresh() {
        m_169413_();
        m_7856_();
    }

    /** Adds a 16-high button. */
    protected void button(int x, int y, int w, String label, Button.OnPress press) {
        m_142416_(new ExtendedButton(x, y, w, 16, Component.m_237113_(label), press));
    }

    /** Draws the background, the title and the picked row ("Kind i/n: text", else the empty text); returns the title's y. */
    protected int drawPicked(GuiGraphics g, String kind, int index, int n, String picked, String empty) {
        m_280273_(g);
        int cx = f_96543_ / 2, top = f_96544_ / 2 - 116;
        g.m_280137_(f_96547_, f_96539_.getString(), cx, top, 0xFFFFFF);
        if (picked == null) g.m_280137_(f_96547_, empty, cx, top + 12, 0xB8D4F0);
        else g.m_280137_(f_96547_, kind + " " + (Math.floorMod(index, n) + 1) + "/" + n + ": " + picked, cx, top + 12, 0xFFD700);
        return top;
    }

    /** Draws the last editor answer: green if done, red if refused. */
    protected void drawResult(GuiGraphics g, int y) {
        S2CEditorResult r = VrClient.result;
        if (r != null) g.m_280137_(f_96547_, r.message, f_96543_ / 2, y, r.ok ? 0x55FF55 : 0xFF5555);
    }

    @Override
    public boolean m_7043_() { return false; }
}
