// Stand-in for Minecraft: only what Village Recruits calls.
package net.minecraft.world.entity.player;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.ItemStack;

/** A player's 36 inventory slots. */
public class Inventory extends SimpleContainer {

    public Inventory() {
        super(36);
    }

    /** add: moves as much of the stack in as fits (the stack shrinks); true if anything went in. */
    public boolean m_36054_(ItemStack stack) {
        int before = stack.m_41613_();
        ItemStack rest = m_19173_(stack);
        stack.m_41764_(rest.m_41613_());
        return stack.m_41613_() < before;
    }
}
