// Stand-in for Minecraft: only what Village Recruits calls.
package net.minecraft.network.chat;

/** What clicking a piece of chat does. */
public class ClickEvent {
    private final String value;

    /** The command run on a click. */
    public ClickEvent(Action action, String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public enum Action {
        RUN_COMMAND
    }
}
