// Stand-in for Forge: only what Village Recruits calls.
package net.minecraftforge.fml.loading;

import java.nio.file.Path;

/** The game folder and the config folder inside it. */
public enum FMLPaths {
    GAMEDIR,
    CONFIGDIR;

    private static Path gameDir = Path.of("").toAbsolutePath();

    /** Set by the stand-in server at start. */
    public static void setGameDir(Path dir) {
        gameDir = dir.toAbsolutePath();
    }

    public Path get() {
        return this == GAMEDIR ? gameDir : gameDir.resolve("config");
    }
}
