// Stand-in for Minecraft: only what Village Recruits calls.
package net.minecraft.world.level;

/** The vertical extent of a level: 16-high sections from the minimum build height. */
public interface LevelHeightAccessor {

    /** getMinBuildHeight */
    int m_141937_();

    /** Total height in blocks. */
    int getHeight();

    /** getMaxBuildHeight (exclusive) */
    default int m_151558_() {
        return m_141937_() + getHeight();
    }

    /** getSectionsCount */
    default int m_151559_() {
        // Matches the game only while the height and the minimum are multiples of 16. For example,
        // height 20 gives 1 here but 2 in the game.
        return getHeight() >> 4;
    }

    /** getSectionIndex */
    default int m_151564_(int y) {
        return (y >> 4) - (m_141937_() >> 4);
    }

    /** getSectionYFromSectionIndex */
    default int m_151568_(int index) {
        return index + (m_141937_() >> 4);
    }
}
