// Stand-in for Minecraft: only what Village Recruits calls.
package net.minecraft.world.entity.npc;

import net.minecraft.world.SimpleContainer;

/** A mob with its own small inventory. */
public interface InventoryCarrier {

    /** getInventory */
    SimpleContainer m_35311_();
}
