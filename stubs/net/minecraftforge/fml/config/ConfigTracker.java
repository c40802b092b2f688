// Stand-in for Forge: only what Village Recruits calls.
package net.minecraftforge.fml.config;

import com.electronwill.nightconfig.core.file.CommentedFileConfig;
import com.electronwill.nightconfig.core.io.ParsingException;
import com.electronwill.nightconfig.toml.TomlFormat;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashMap;
import java.util.Map;

/** Keeps the registered mod configs and loads them from their TOML files. */
public class ConfigTracker {

    public static final ConfigTracker INSTANCE = new ConfigTracker();

    private final Map<String, ModConfig> fileMap = new LinkedHashMap<>();

    private ConfigTracker() {
    }

    public void trackConfig(ModConfig config) {
        ModConfig known = fileMap.get(config.getFileName());
        if (known != null) {
            if (known.getSpec() == config.getSpec()) {
                return; // the same spec registered again
            }
            throw new IllegalStateException("Two configs use the file " + config.getFileName());
        }
        fileMap.put(config.getFileName(), config);
    }

    /** The tracked configs by file name. */
    public Map<String, ModConfig> fileMap() {
        return fileMap;
    }

    /** Loads each tracked config of {@code type} from {@code configDir}, correcting it and writing it back complete. */
    public void loadConfigs(ModConfig.Type type, Path configDir) {
        for (ModConfig config : fileMap.values()) {
            if (config.getType() == type) {
                load(config, configDir.resolve(config.getFileName()));
            }
        }
    }

    /** Forgets the tracked configs and returns their specs to the defaults. */
    public void reset() {
        for (ModConfig config : fileMap.values()) {
            config.getSpec().reset();
        }
        fileMap.clear();
    }

    private static void load(ModConfig config, Path file) {
        CommentedFileConfig data = CommentedFileConfig.builder(file, TomlFormat.instance())
                .sync().preserveInsertionOrder().build();
        try {
            Files.createDirectories(file.toAbsolutePath().getParent());
            if (Files.exists(file)) {
                try {
                    data.load();
                } catch (ParsingException e) {
                    // Keep the broken file aside and start over from the defaults.
                    Path backup = file.resolveSibling(file.getFileName() + ".bak");
                    Files.copy(file, backup, StandardCopyOption.REPLACE_EXISTING);
                    System.out.println("[Config] " + file + " is not valid TOML (" + e.getMessage()
                            + "), saved as " + backup.getFileName() + "; using defaults");
                    data.clear();
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot load config " + file, e);
        }
        config.getSpec().setConfig(data);
        data.save();
    }
}
