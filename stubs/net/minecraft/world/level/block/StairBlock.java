// Stand-in for Minecraft: only what Village Recruits calls.
package net.minecraft.world.level.block;

import java.util.List;

import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.Property;

/** A stair block. */
public class StairBlock extends Block {

    /** FACING */
    public static final DirectionProperty f_56841_ = DirectionProperty.horizontal("facing");

    public StairBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected List<Property<?>> stateProperties() {
        return List.of(f_56841_);
    }
}
