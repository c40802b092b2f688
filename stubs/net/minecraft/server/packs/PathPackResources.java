// Stand-in for Minecraft: only what Village Recruits calls.
package net.minecraft.server.packs;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/** A pack read from a folder. */
public class PathPackResources implements PackResources {

    private final Path root;

    /**
     * Name and built-in flag are dropped; Minecraft keeps the name as id.
     */
    public PathPackResources(String name, Path root, boolean isBuiltin) {
        this.root = root;
    }

    @Override
    public String readRootFile(String file) throws IOException {
        Path p = root.resolve(file);
        return Files.isRegularFile(p) ? Files.readString(p, StandardCharsets.UTF_8) : null;
    }

    @Override
    public boolean hasFile(String path) {
        return Files.isRegularFile(root.resolve(path));
    }
}
