// Stand-in for Minecraft: only what Village Recruits calls.
package net.minecraft.world;

/** Something whose contents can be emptied. */
public interface Clearable {

    /** clearContent */
    void m_6211_();
}
