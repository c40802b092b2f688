// Stand-in for Minecraft: only what Village Recruits calls.
package net.minecraft.world.phys;

/** A ray trace that hit a block, or missed. */
public class BlockHitResult extends HitResult {
    private final boolean miss;

    public BlockHitResult(boolean miss) {
        this.miss = miss;
    }

    @Override
    public Type m_6662_() {
        return miss ? Type.MISS : Type.BLOCK;
    }
}
