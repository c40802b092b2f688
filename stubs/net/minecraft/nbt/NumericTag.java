// Stand-in for Minecraft: only what Village Recruits calls.
package net.minecraft.nbt;

/** Base of the number tags; CompoundTag's number getters convert through it. */
public abstract class NumericTag implements Tag {
    public abstract Number getAsNumber();

    @Override
    public Tag copy() {
        return this;
    }

    @Override
    public boolean equals(Object o) {
        return o != null && o.getClass() == getClass() && ((NumericTag) o).getAsNumber().equals(getAsNumber());
    }

    @Override
    public int hashCode() {
        return getAsNumber().hashCode();
    }

    @Override
    public String toString() {
        // Bare number; Minecraft adds suffixes, as 1b.
        return getAsNumber().toString();
    }
}
