// Stand-in for Minecraft: only what Village Recruits calls.
package net.minecraft.world.phys;

/** Result of a ray trace. */
public abstract class HitResult {
    /** getType */
    public abstract Type m_6662_();

    /**
     * Only MISS and BLOCK here; Minecraft's type also has ENTITY.
     */
    public enum Type {
        MISS,
        BLOCK
    }
}
