// Stand-in for Minecraft: only what Village Recruits calls.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Objects;

/** Immutable string tag (null not allowed). */
public final class StringTag implements Tag {
    private final String value;

    public StringTag(String value) {
        this.value = Objects.requireNonNull(value, "Null string not allowed");
    }

    public String getAsString() {
        return value;
    }

    @Override
    public byte getId() {
        return TAG_STRING;
    }

    @Override
    public Tag copy() {
        return this;
    }

    @Override
    public void write(DataOutput out) throws IOException {
        out.writeUTF(value);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof StringTag s && s.value.equals(value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }

    @Override
    public String toString() {
        // No escaping of inner quotes or backslashes here, unlike Minecraft, which escapes them.
        return '"' + value + '"';
    }
}
