// Stand-in for Minecraft: only what Village Recruits calls.
package net.minecraft.client.gui.components.events;

/** Receives input; here only a type that screen widgets share. */
public interface GuiEventListener {
}
