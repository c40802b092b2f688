// Stand-in for Minecraft: only what Village Recruits calls.
package net.minecraft.world.level.block.state.properties;

import java.util.List;

/** A named block-state property with its possible values (the first is the default). */
public abstract class Property<T extends Comparable<T>> {

    private final String name;

    protected Property(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public abstract List<T> getPossibleValues();

    /** Text form of a value, as written in structure templates. */
    public abstract String getName(T value);

    /** Value from its text form, or null. */
    public T parse(String text) {
        for (T v : getPossibleValues()) {
            if (getName(v).equals(text)) {
                return v;
            }
        }
        return null;
    }
}
