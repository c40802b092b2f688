// Stand-in for Minecraft: only what Village Recruits calls.
package net.minecraft.client.gui.narration;

/** Read out by the narrator; here only a type that screen widgets share. */
public interface NarratableEntry {
}
