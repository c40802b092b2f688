// Stand-in for Minecraft: only what Village Recruits calls.
package net.minecraft.network.chat;

/** What clicking a piece of chat does. */
public class ClickEvent {
    private final Action action;
    private final String value;

    public ClickEvent(Action action, String value) {
        this.action = action;
        this.value = value;
    }

    public Action getAction() {
        return action;
    }

    public String getValue() {
        return value;
    }

    public enum Action {
        RUN_COMMAND,
        SUGGEST_COMMAND
    }
}
