// Stand-in for Minecraft: only what Village Recruits calls.
package net.minecraft.server.level;

import net.minecraft.util.Unit;

/** A kind of chunk ticket. */
public final class TicketType<T> {

    /** START */
    public static final TicketType<Unit> f_9442_ = new TicketType<>("start");

    private final String name;

    public TicketType(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
