// Stand-in for Minecraft: only what Village Recruits calls.
package net.minecraft.server.packs.repository;

import java.util.function.UnaryOperator;

import net.minecraft.network.chat.Component;

/** Where a pack comes from, and whether it is enabled on its own. */
public final class PackSource {

    private final boolean addAutomatically;

    private PackSource(boolean addAutomatically) {
        this.addAutomatically = addAutomatically;
    }

    /** create (names are shown undecorated here) */
    public static PackSource m_247176_(UnaryOperator<Component> decorator, boolean addAutomatically) {
        return new PackSource(addAutomatically);
    }

    /** shouldAddAutomatically */
    public boolean m_245251_() {
        return addAutomatically;
    }
}
