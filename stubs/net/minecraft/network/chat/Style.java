// Stand-in for Minecraft: only what Village Recruits calls.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

/** Immutable text style; unset parts are null. */
public final class Style {
    /** EMPTY */
    public static final Style f_131099_ = new Style(null, null, null, null);

    private final ChatFormatting color;
    private final Boolean bold;
    private final ClickEvent clickEvent;
    private final HoverEvent hoverEvent;

    private Style(ChatFormatting color, Boolean bold, ClickEvent clickEvent, HoverEvent hoverEvent) {
        this.color = color;
        this.bold = bold;
        this.clickEvent = clickEvent;
        this.hoverEvent = hoverEvent;
    }

    public ClickEvent getClickEvent() {
        return clickEvent;
    }

    /** withColor: a non-colour code clears the colour. */
    public Style m_131140_(ChatFormatting format) {
        return new Style(format != null && format.m_126664_() ? format : null, bold, clickEvent, hoverEvent);
    }

    /** withBold */
    public Style m_131136_(Boolean value) {
        return new Style(color, value, clickEvent, hoverEvent);
    }

    /** withClickEvent */
    public Style m_131142_(ClickEvent event) {
        return new Style(color, bold, event, hoverEvent);
    }

    /** withHoverEvent */
    public Style m_131144_(HoverEvent event) {
        return new Style(color, bold, clickEvent, event);
    }

    /** This style with one legacy code applied (colour or bold). */
    public Style applyFormat(ChatFormatting format) {
        return format.m_126664_() ? m_131140_(format) : m_131136_(true);
    }

    /** This style's set parts over the given style's. */
    public Style applyTo(Style base) {
        return new Style(color != null ? color : base.color, bold != null ? bold : base.bold,
                clickEvent != null ? clickEvent : base.clickEvent, hoverEvent != null ? hoverEvent : base.hoverEvent);
    }
}
