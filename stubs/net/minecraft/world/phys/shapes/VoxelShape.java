// Stand-in for Minecraft: only what Village Recruits calls.
package net.minecraft.world.phys.shapes;

/** A collision shape: empty, a full cube, or a part of one. */
public final class VoxelShape {

    public static final VoxelShape EMPTY = new VoxelShape(true);
    public static final VoxelShape BLOCK = new VoxelShape(false);
    public static final VoxelShape PARTIAL = new VoxelShape(false);

    private final boolean empty;

    private VoxelShape(boolean empty) {
        this.empty = empty;
    }

    /** isEmpty */
    public boolean m_83281_() {
        return empty;
    }
}
