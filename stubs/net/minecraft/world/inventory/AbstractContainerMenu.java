// Stand-in for Minecraft: only what Village Recruits calls.
package net.minecraft.world.inventory;

/** The menu a player has open. */
public class AbstractContainerMenu {

    /** sendAllDataToRemote: nothing to do, the client shares this process and already sees the slots. */
    public void m_150429_() {
    }
}
