// Stand-in for Minecraft: only what Village Recruits calls.
package net.minecraft.world.level.block.state.properties;

import java.util.List;

import net.minecraft.core.Direction;

/** A facing property over directions. */
public class DirectionProperty extends Property<Direction> {

    private final List<Direction> values;

    private DirectionProperty(String name, List<Direction> values) {
        super(name);
        this.values = values;
    }

    public static DirectionProperty horizontal(String name) {
        // This stub lists north, south, west, east; Minecraft's horizontal plane orders them
        // north, east, south, west.
        return new DirectionProperty(name, List.of(Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST));
    }

    @Override
    public List<Direction> getPossibleValues() {
        return values;
    }

    @Override
    public String getName(Direction value) {
        return value.name().toLowerCase(java.util.Locale.ROOT);
    }
}
