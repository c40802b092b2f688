// Stand-in for Minecraft: only what Village Recruits calls.
package net.minecraft.world.level.block;

import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraftforge.registries.ForgeRegistries;

/** A block type: its shape kind and its default state. */
public class Block extends BlockBehaviour {

    /** How a block collides: not at all (air, plants), as a fluid, partly, or as a full cube. */
    public enum Shape { AIR, FLUID, NONE, PARTIAL, FULL }

    private BlockState defaultState;

    public Block(BlockBehaviour.Properties properties) {
        super(properties);
        this.defaultState = new BlockState(this, java.util.Map.of());
        for (Property<?> p : stateProperties()) {
            this.defaultState = withDefault(this.defaultState, p);
        }
    }

    private static <T extends Comparable<T>> BlockState withDefault(BlockState s, Property<T> p) {
        return s.m_61124_(p, p.getPossibleValues().get(0));
    }

    /** The state properties this block has (none by default). */
    protected List<Property<?>> stateProperties() {
        return List.of();
    }

    /** defaultBlockState */
    public BlockState m_49966_() {
        return defaultState;
    }

    /** withPropertiesOf: the default state with every property it shares with {@code other} copied. */
    public BlockState m_152465_(BlockState other) {
        BlockState s = defaultState;
        for (Property<?> p : stateProperties()) {
            s = copyValue(s, other, p);
        }
        return s;
    }

    private static <T extends Comparable<T>> BlockState copyValue(BlockState s, BlockState from, Property<T> p) {
        T v = from.getValue(p);
        return v == null ? s : s.m_61124_(p, v);
    }

    /** setPlacedBy: called after a player or mob placed the block. */
    public void m_6402_(net.minecraft.world.level.Level level, net.minecraft.core.BlockPos pos, BlockState state,
            net.minecraft.world.entity.LivingEntity placer, net.minecraft.world.item.ItemStack stack) {
    }

    public Shape shape() {
        return properties.shape;
    }

    public boolean isReplaceable() {
        return properties.replaceable;
    }

    public boolean isLeaves() {
        return properties.leaves;
    }

    /** Registry id, or null before registration. */
    public ResourceLocation id() {
        return ForgeRegistries.BLOCKS.getKey(this);
    }

    @Override
    public String toString() {
        return "Block{" + id() + "}";
    }
}
