// Stand-in for Minecraft: only what Village Recruits calls.
package net.minecraft.world.level.block.state;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.shapes.VoxelShape;

/** A block with its property values; immutable, compared by value. */
public class BlockState {

    private final Block block;
    private final Map<Property<?>, Comparable<?>> values;

    public BlockState(Block block, Map<Property<?>, Comparable<?>> values) {
        this.block = block;
        this.values = Map.copyOf(values);
    }

    /** getBlock */
    public Block m_60734_() {
        return block;
    }

    /** is(Block) */
    public boolean m_60713_(Block other) {
        return block == other;
    }

    /** isAir */
    public boolean m_60795_() {
        return block.shape() == Block.Shape.AIR;
    }

    /** canBeReplaced */
    public boolean m_247087_() {
        return block.isReplaceable();
    }

    /** getFluidState */
    public FluidState m_60819_() {
        return FluidState.of(block);
    }

    /** getCollisionShape */
    public VoxelShape m_60812_(BlockGetter level, BlockPos pos) {
        return switch (block.shape()) {
            case FULL -> VoxelShape.BLOCK;
            case PARTIAL -> VoxelShape.PARTIAL;
            default -> VoxelShape.EMPTY;
        };
    }

    /** isCollisionShapeFullBlock */
    public boolean m_60838_(BlockGetter level, BlockPos pos) {
        return block.shape() == Block.Shape.FULL;
    }

    /** isFaceSturdy: full cubes support on every face. */
    public boolean m_60783_(BlockGetter level, BlockPos pos, Direction face) {
        // The face, level and position are ignored here, so only a full-shape block counts as
        // sturdy; Minecraft tests the support shape of the given face, so for example the lower
        // face of a bottom slab counts there.
        return block.shape() == Block.Shape.FULL;
    }

    /** setValue: this state with one property changed. */
    public <T extends Comparable<T>, V extends T> BlockState m_61124_(Property<T> property, V value) {
        // Any property is added here, even one the block does not have; Minecraft throws
        // IllegalArgumentException for such a property.
        Map<Property<?>, Comparable<?>> copy = new HashMap<>(values);
        copy.put(property, value);
        return new BlockState(block, copy);
    }

    /** The value of a property, or null when the block has none. */
    @SuppressWarnings("unchecked")
    public <T extends Comparable<T>> T getValue(Property<T> property) {
        // A property the state does not hold gives null in this stub; Minecraft throws
        // IllegalArgumentException instead.
        return (T) values.get(property);
    }

    /** True when the block stops movement (full or partial collision). */
    public boolean blocksMotion() {
        return block.shape() == Block.Shape.FULL || block.shape() == Block.Shape.PARTIAL;
    }

    /** The state as structure files write it: {Name, Properties}. */
    public CompoundTag toTag() {
        CompoundTag tag = new CompoundTag();
        tag.m_128359_("Name", String.valueOf(block.id()));
        if (!values.isEmpty()) {
            CompoundTag props = new CompoundTag();
            for (Map.Entry<Property<?>, Comparable<?>> e : values.entrySet()) {
                props.m_128359_(e.getKey().getName(), name(e.getKey(), e.getValue()));
            }
            tag.m_128365_("Properties", props);
        }
        return tag;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Comparable<T>> String name(Property<T> p, Comparable<?> v) {
        return p.getName((T) v);
    }

    /** Default state of a block id ("stone" = minecraft:stone); unknown minecraft: blocks are made, other unknown ones give air. */
    public static BlockState byId(String name) {
        ResourceLocation id = new ResourceLocation(name);
        Block b = "minecraft".equals(id.m_135827_()) ? Blocks.byId(id.m_135815_()) : ForgeRegistries.BLOCKS.getValue(id);
        return (b == null ? Blocks.f_50016_ : b).m_49966_();
    }

    /** Reads {Name, Properties}. */
    public static BlockState fromTag(CompoundTag tag) {
        BlockState state = byId(tag.m_128461_("Name"));
        CompoundTag props = tag.m_128469_("Properties");
        for (Property<?> p : state.values.keySet()) {
            if (props.m_128441_(p.getName())) {
                state = with(state, p, props.m_128461_(p.getName()));
            }
        }
        return state;
    }

    private static <T extends Comparable<T>> BlockState with(BlockState s, Property<T> p, String text) {
        T v = p.parse(text);
        return v == null ? s : s.m_61124_(p, v);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BlockState s && s.block == block && s.values.equals(values);
    }

    @Override
    public int hashCode() {
        return Objects.hash(System.identityHashCode(block), values);
    }

    @Override
    public String toString() {
        return block.id() + (values.isEmpty() ? "" : values.toString());
    }
}
