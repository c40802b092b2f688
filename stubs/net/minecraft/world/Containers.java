// Stand-in for Minecraft: only what Village Recruits calls.
package net.minecraft.world;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.item.ItemStack;

/** Shared container helpers: inserting stacks and saving slots. */
public final class Containers {

    private Containers() {
    }

    /** Puts a stack into a container (matching stacks first) and returns the rest; the stack passed in is used up. */
    public static ItemStack insert(Container c, ItemStack stack) {
        for (int i = 0; i < c.m_6643_() && !stack.m_41619_(); i++) {
            ItemStack in = c.m_8020_(i);
            if (!in.m_41619_() && ItemStack.m_150942_(in, stack)) {
                int move = Math.min(stack.m_41613_(), in.m_41741_() - in.m_41613_());
                if (move > 0) {
                    in.m_41769_(move);
                    stack.m_41774_(move);
                }
            }
        }
        for (int i = 0; i < c.m_6643_() && !stack.m_41619_(); i++) {
            if (c.m_8020_(i).m_41619_()) {
                c.m_6836_(i, stack.m_41620_(Math.min(stack.m_41613_(), stack.m_41741_())));
            }
        }
        c.m_6596_();
        return stack.m_41619_() ? ItemStack.f_41583_ : stack;
    }

    public static ListTag save(Container c) {
        ListTag list = new ListTag();
        for (int i = 0; i < c.m_6643_(); i++) {
            if (!c.m_8020_(i).m_41619_()) {
                CompoundTag t = c.m_8020_(i).m_41739_(new CompoundTag());
                t.m_128405_("Slot", i);
                list.add(t);
            }
        }
        return list;
    }

    public static void load(Container c, ListTag list) {
        for (int i = 0; i < list.size(); i++) {
            CompoundTag t = list.m_128728_(i);
            int slot = t.m_128451_("Slot");
            if (slot >= 0 && slot < c.m_6643_()) {
                c.m_6836_(slot, ItemStack.m_41712_(t));
            }
        }
    }
}
