// Stand-in for Minecraft: only what Village Recruits calls.
package net.minecraft.world.level.pathfinder;

import java.util.List;

import net.minecraft.core.BlockPos;

/** A walkable line of nodes toward a target; it may stop short of it. */
public class Path {

    private final List<Node> nodes;
    private final BlockPos target;
    private final boolean reached;
    private int next;

    public Path(List<Node> nodes, BlockPos target, boolean reached) {
        this.nodes = nodes;
        this.target = target;
        this.reached = reached;
    }

    /** canReach */
    public boolean m_77403_() {
        return reached;
    }

    /** getEndNode */
    public Node m_77395_() {
        return nodes.isEmpty() ? null : nodes.get(nodes.size() - 1);
    }

    /** getTarget */
    public BlockPos m_77406_() {
        return target;
    }

    public Node nextNode() {
        return next < nodes.size() ? nodes.get(next) : null;
    }

    public void advance() {
        next++;
    }

    public boolean isDone() {
        return next >= nodes.size();
    }
}
