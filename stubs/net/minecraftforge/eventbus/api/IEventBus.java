// Stand-in for Forge: only what Village Recruits calls.
package net.minecraftforge.eventbus.api;

import java.util.function.Consumer;

// A bus of event handlers.
public interface IEventBus {
    // A Class registers its static @SubscribeEvent methods, an object its non-static ones.
    void register(Object target);

    // Adds one handler for an event type (and its subtypes).
    <T extends Event> void addListener(EventPriority priority, boolean receiveCanceled, Class<T> eventType, Consumer<T> consumer);

    // Calls the matching handlers; true when the event ended cancelled.
    boolean post(Event event);

    // Stand-in only: drops every handler, so a new server starts from a clean bus.
    void unregisterAll();
}
