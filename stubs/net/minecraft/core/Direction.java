// Stand-in for Minecraft: only what Village Recruits calls.
package net.minecraft.core;

import java.util.Iterator;
import java.util.List;

/** The six unit directions. */
public enum Direction {
    DOWN(0, -1, 0, -1),
    UP(0, 1, 0, -1),
    NORTH(0, 0, -1, 2),
    SOUTH(0, 0, 1, 0),
    WEST(-1, 0, 0, 1),
    EAST(1, 0, 0, 3);

    private final int stepX;
    final int stepY;
    private final int stepZ;
    /** Quarter turns clockwise from SOUTH; -1 for vertical. */
    private final int horizontalIndex;

    Direction(int stepX, int stepY, int stepZ, int horizontalIndex) {
        this.stepX = stepX;
        this.stepY = stepY;
        this.stepZ = stepZ;
        this.horizontalIndex = horizontalIndex;
    }

    /** getStepX */
    public int m_122429_() {
        return stepX;
    }

    /** getStepZ */
    public int m_122431_() {
        return stepZ;
    }

    /** getOpposite */
    public Direction m_122424_() {
        return fromStep(-stepX, -stepY, -stepZ);
    }

    /** getClockWise (seen from above); horizontal directions only. */
    public Direction m_122427_() {
        if (horizontalIndex < 0) {
            throw new IllegalStateException("Unable to get clockwise direction of " + this);
        }
        return fromStep(-stepZ, 0, stepX);
    }

    /** toYRot: SOUTH 0, WEST 90, NORTH 180, EAST 270. */
    public float m_122435_() {
        return (horizontalIndex & 3) * 90.0F;
    }

    /** fromNormal: the direction with exactly this step, else null. */
    public static Direction m_122378_(int x, int y, int z) {
        return fromStep(x, y, z);
    }

    /** getNearest: largest dot product with the vector; NORTH for a zero vector. */
    public static Direction m_122366_(double x, double y, double z) {
        Direction best = NORTH;
        double bestDot = Double.MIN_VALUE;
        for (Direction d : values()) {
            double dot = x * d.stepX + y * d.stepY + z * d.stepZ;
            if (dot > bestDot) {
                bestDot = dot;
                best = d;
            }
        }
        return best;
    }

    private static Direction fromStep(int x, int y, int z) {
        for (Direction d : values()) {
            if (d.stepX == x && d.stepY == y && d.stepZ == z) {
                return d;
            }
        }
        return null;
    }

    /** Groups of directions. */
    public enum Plane implements Iterable<Direction> {
        /**
         * The game's Plane also has VERTICAL (UP, DOWN).
         */
        HORIZONTAL(NORTH, EAST, SOUTH, WEST);

        private final List<Direction> faces;

        Plane(Direction... faces) {
            this.faces = List.of(faces);
        }

        @Override
        public Iterator<Direction> iterator() {
            return faces.iterator();
        }
    }
}
