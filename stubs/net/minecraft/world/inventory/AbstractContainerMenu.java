// Stand-in for Minecraft: only what Village Recruits calls.
package net.minecraft.world.inventory;

/** The menu a player has open. */
public class AbstractContainerMenu {

    private int syncs;

    /** sendAllDataToRemote: client and server share one process here, so the client already sees the slots; counts the resyncs. */
    public void m_150429_() {
        syncs++;
    }

    public int syncCount() {
        return syncs;
    }
}
