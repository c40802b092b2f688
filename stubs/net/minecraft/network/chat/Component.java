// Stand-in for Minecraft: only what Village Recruits calls.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;

/** Chat text: own text, a style and appended siblings. */
public interface Component {
    /** literal */
    static MutableComponent m_237113_(String text) {
        return new MutableComponent(text);
    }

    /** This component's own text, without siblings. */
    String getText();

    Style getStyle();

    List<Component> getSiblings();

    /** copy: mutable deep copy. */
    MutableComponent m_6881_();

    /** Plain text of the whole tree. */
    default String getString() {
        StringBuilder sb = new StringBuilder(getText());
        for (Component c : getSiblings()) {
            sb.append(c.getString());
        }
        return sb.toString();
    }

    /** The click commands in the tree, in text order. */
    static List<String> clickCommands(Component component) {
        // Not in Minecraft's Component; a helper only this stub has.
        List<String> out = new ArrayList<>();
        ClickEvent click = component.getStyle().getClickEvent();
        if (click != null) {
            out.add(click.getValue());
        }
        for (Component c : component.getSiblings()) {
            out.addAll(clickCommands(c));
        }
        return out;
    }
}
