// Stand-in for Minecraft: only what Village Recruits calls.
package net.minecraft.nbt;

import net.minecraft.world.level.block.state.BlockState;

/** NBT conversions of game objects. */
public final class NbtUtils {
    private NbtUtils() {
    }

    /** writeBlockState: {Name, Properties}. */
    public static CompoundTag m_129202_(BlockState state) {
        return state.toTag();
    }
}
