// Stand-in for Forge: only what Village Recruits calls.
package net.minecraftforge.forgespi.locating;

import java.nio.file.Path;

// Where a mod's classes and resources live.
public interface IModFile {
    // The resource at the joined path, or null when it does not exist.
    Path findResource(String... pathName);
}
