// Stand-in for Minecraft: only what Village Recruits calls.
package net.minecraft.world.level.pathfinder;

/** One block step of a path. */
public class Node {

    /** x */
    public final int f_77271_;
    /** y */
    public final int f_77272_;
    /** z */
    public final int f_77273_;

    public Node(int x, int y, int z) {
        this.f_77271_ = x;
        this.f_77272_ = y;
        this.f_77273_ = z;
    }
}
