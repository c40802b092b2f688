// Stand-in for Minecraft: only what Village Recruits calls.
package net.minecraft.world.level.block;

import java.util.List;

import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.Property;

/** A ladder: climbable, faces the wall it hangs on. */
public class LadderBlock extends Block {

    public static final DirectionProperty f_54337_ = DirectionProperty.horizontal("facing");

    public LadderBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected List<Property<?>> stateProperties() {
        return List.of(f_54337_);
    }
}
