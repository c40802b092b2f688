// Stand-in for Minecraft: only what Village Recruits calls.
package net.minecraft.world.entity.ai.navigation;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.LadderBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.pathfinder.Node;
import net.minecraft.world.level.pathfinder.Path;

/** Walks a mob straight toward its target over the ground: steps up a block, climbs ladders, drops, stops at walls. */
public class PathNavigation {

    private static final int MAX_LENGTH = 256;

    private final Mob mob;
    private final Level level;
    private Path path;
    private double speed;
    private int stuckTicks;

    public PathNavigation(Mob mob, Level level) {
        this.mob = mob;
        this.level = level;
    }

    /** createPath: nodes on the ground along the line to the target; ends before a wall taller than a step. */
    public Path m_7864_(BlockPos target, int accuracy) {
        BlockPos start = mob.m_20183_();
        double dx = target.m_123341_() - start.m_123341_(), dz = target.m_123343_() - start.m_123343_();
        // Only the cells on the straight line to the target are tried here, so the path ends at
        // the first wall; Minecraft searches a node graph and can route around obstacles.
        int steps = (int) Math.min(MAX_LENGTH, Math.ceil(Math.max(Math.abs(dx), Math.abs(dz))));
        List<Node> nodes = new ArrayList<>();
        int y = start.m_123342_();
        BlockPos last = start;
        for (int i = 1; i <= steps; i++) {
            int x = (int) Math.floor(start.m_123341_() + dx * i / steps);
            int z = (int) Math.floor(start.m_123343_() + dz * i / steps);
            Integer ny = standY(x, y, z);
            if (ny == null) {
                break;
            }
            y = ny;
            last = new BlockPos(x, y, z);
            nodes.add(new Node(x, y, z));
        }
        boolean reached = Math.abs(last.m_123341_() - target.m_123341_()) <= Math.max(1, accuracy)
                && Math.abs(last.m_123343_() - target.m_123343_()) <= Math.max(1, accuracy)
                && Math.abs(last.m_123342_() - target.m_123342_()) <= Math.max(2, accuracy + 1);
        return new Path(nodes, target, reached);
    }

    /** Feet Y to stand at in column x,z coming from height y: same level, one up, a ladder, or a drop; null = wall. */
    private Integer standY(int x, int y, int z) {
        if (free(x, y, z) && free(x, y + 1, z)) {
            int fy = y;
            while (fy > level.m_141937_() && free(x, fy - 1, z) && y - fy < 16) {
                fy--;
            }
            return fy;
        }
        if (free(x, y + 1, z) && free(x, y + 2, z)) {
            return y + 1;
        }
        for (int up = 0; up < 32; up++) {
            BlockState s = level.m_8055_(new BlockPos(x, y + up, z));
            if (!(s.m_60734_() instanceof LadderBlock) && !(up > 0 && free(x, y + up, z))) {
                break;
            }
            if (free(x, y + up, z) && free(x, y + up + 1, z) && up > 0) {
                return y + up;
            }
        }
        return null;
    }

    private boolean free(int x, int y, int z) {
        BlockState s = level.m_8055_(new BlockPos(x, y, z));
        return !s.blocksMotion() || s.m_60734_() instanceof LadderBlock;
    }

    /** moveTo a position */
    public boolean m_26519_(double x, double y, double z, double speed) {
        return m_26536_(m_7864_(BlockPos.m_274561_(x, y, z), 1), speed);
    }

    /** moveTo along a path */
    public boolean m_26536_(Path path, double speed) {
        if (path == null || path.m_77395_() == null) {
            this.path = null;
            return false;
        }
        this.path = path;
        this.speed = speed;
        this.stuckTicks = 0;
        return true;
    }

    /** getPath */
    public Path m_26570_() {
        return path;
    }

    /** isDone */
    public boolean m_26571_() {
        return path == null || path.isDone();
    }

    /** stop */
    public void m_26573_() {
        path = null;
    }

    /** Steps the mob toward the next node. */
    public void tick() {
        if (m_26571_()) {
            return;
        }
        Node node = path.nextNode();
        double tx = node.f_77271_ + 0.5, tz = node.f_77273_ + 0.5;
        double dx = tx - mob.m_20185_(), dz = tz - mob.m_20189_();
        double dist = Math.sqrt(dx * dx + dz * dz);
        double step = mob.getMovementSpeed() * speed;
        double ny = mob.m_20186_();
        if (node.f_77272_ > mob.m_20186_()) {
            ny = Math.min(node.f_77272_, mob.m_20186_() + 1.0);
        }
        if (dist <= step) {
            mob.m_6034_(tx, Math.max(ny, node.f_77272_ > mob.m_20186_() ? ny : mob.m_20186_()), tz);
            if (ny >= node.f_77272_) {
                path.advance();
            }
        } else {
            double nx = mob.m_20185_() + dx / dist * step, nz = mob.m_20189_() + dz / dist * step;
            if (!free((int) Math.floor(nx), (int) Math.floor(ny), (int) Math.floor(nz))) {
                if (++stuckTicks > 40) {
                    path = null;
                }
                return;
            }
            // The mob is placed directly at the new point here, with no collision or gravity;
            // Minecraft's navigation instead hands each node to the mob's MoveControl, which
            // drives movement.
            mob.m_6034_(nx, ny, nz);
        }
        mob.m_146922_((float) (Math.toDegrees(Math.atan2(dz, dx)) - 90));
    }
}
