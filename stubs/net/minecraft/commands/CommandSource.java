// Stand-in for Minecraft: only what Village Recruits calls.
package net.minecraft.commands;

import net.minecraft.network.chat.Component;

/** Something that can receive command feedback. */
public interface CommandSource {

    /** sendSystemMessage */
    void m_213846_(Component message);
}
