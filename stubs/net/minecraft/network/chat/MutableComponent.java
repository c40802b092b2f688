// Stand-in for Minecraft: only what Village Recruits calls.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.ChatFormatting;

/** The one component kind: literal text that can be styled and appended to. */
public class MutableComponent implements Component {
    private final String text;
    private Style style = Style.f_131099_;
    private final List<Component> siblings = new ArrayList<>();

    MutableComponent(String text) {
        this.text = text;
    }

    /** append: adds a sibling. */
    public MutableComponent m_7220_(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    /** withStyle(ChatFormatting) */
    public MutableComponent m_130940_(ChatFormatting format) {
        style = style.applyFormat(format);
        return this;
    }

    /** withStyle(Style): the given style's set parts override this one's. */
    public MutableComponent m_130948_(Style given) {
        style = given.applyTo(style);
        return this;
    }

    @Override
    public String getText() {
        return text;
    }

    @Override
    public Style getStyle() {
        return style;
    }

    @Override
    public List<Component> getSiblings() {
        return Collections.unmodifiableList(siblings);
    }

    @Override
    public MutableComponent m_6881_() {
        MutableComponent copy = new MutableComponent(text);
        copy.style = style;
        for (Component c : siblings) {
            copy.siblings.add(c.m_6881_());
        }
        return copy;
    }

    @Override
    public String toString() {
        return getString();
    }
}
