// Stand-in for Minecraft: only what Village Recruits calls.
package net.minecraft.server.packs.repository;

import java.util.function.UnaryOperator;

import net.minecraft.network.chat.Component;

/** Where a pack comes from, and whether it is enabled on its own. */
public final class PackSource {

    private final UnaryOperator<Component> decorator;
    private final boolean addAutomatically;

    private PackSource(UnaryOperator<Component> decorator, boolean addAutomatically) {
        this.decorator = decorator;
        this.addAutomatically = addAutomatically;
    }

    /** create */
    public static PackSource m_247176_(UnaryOperator<Component> decorator, boolean addAutomatically) {
        return new PackSource(decorator, addAutomatically);
    }

    public boolean shouldAddAutomatically() {
        return addAutomatically;
    }

    public Component decorate(Component name) {
        return decorator.apply(name);
    }
}
