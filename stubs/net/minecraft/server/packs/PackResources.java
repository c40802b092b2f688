// Stand-in for Minecraft: only what Village Recruits calls.
package net.minecraft.server.packs;

import java.io.IOException;

/** The files of a resource or data pack. */
public interface PackResources {

    /** The text of a file at the pack's root (such as pack.mcmeta), or null. */
    String readRootFile(String name) throws IOException;

    /** Whether a file exists at a path inside the pack. */
    boolean hasFile(String path);
}
