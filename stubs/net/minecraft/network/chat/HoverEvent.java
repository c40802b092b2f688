// Stand-in for Minecraft: only what Village Recruits calls.
package net.minecraft.network.chat;

/** What hovering over a piece of chat shows; nothing is shown here. */
public class HoverEvent {
    public <T> HoverEvent(Action<T> action, T value) {
    }

    /** Hover kind, typed by its value. */
    public static final class Action<T> {
        /** SHOW_TEXT */
        public static final Action<Component> f_130831_ = new Action<>("show_text");

        private final String name;

        private Action(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
