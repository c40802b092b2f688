// Stand-in for Forge: only what Village Recruits calls.
package net.minecraftforge.forgespi.language;

import net.minecraftforge.forgespi.locating.IModFile;

// What the loader knows about a mod file.
public interface IModFileInfo {
    IModFile getFile();
}
