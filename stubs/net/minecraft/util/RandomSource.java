// Stand-in for Minecraft: only what Village Recruits calls.
package net.minecraft.util;

import java.util.Random;

/** Source of random numbers; deterministic for a given seed. */
public interface RandomSource {
    /** A source seeded with the given value. */
    static RandomSource create(long seed) {
        return new Seeded(seed);
    }

    /** nextInt: in [0, bound). */
    int m_188503_(int bound);

    /** nextDouble: in [0, 1). */
    double m_188500_();

    /** nextFloat: in [0, 1). */
    float m_188501_();

    /** nextLong */
    long m_188505_();

    /** The seeded source behind create(long). */
    final class Seeded implements RandomSource {
        private final Random random;

        private Seeded(long seed) {
            this.random = new Random(seed);
        }

        @Override
        public int m_188503_(int bound) {
            return random.nextInt(bound);
        }

        @Override
        public double m_188500_() {
            return random.nextDouble();
        }

        @Override
        public float m_188501_() {
            return random.nextFloat();
        }

        @Override
        public long m_188505_() {
            return random.nextLong();
        }
    }
}
