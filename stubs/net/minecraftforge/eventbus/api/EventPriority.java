// Stand-in for Forge: only what Village Recruits calls.
package net.minecraftforge.eventbus.api;

// Handler order on a bus: HIGHEST runs first.
public enum EventPriority {
    HIGHEST, HIGH, NORMAL, LOW, LOWEST
}
