package com.example.villagerecruits.config;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.UnmodifiableConfig;
import com.electronwill.nightconfig.core.file.FileNotFoundAction;
import com.electronwill.nightconfig.core.io.ParsingException;
import com.electronwill.nightconfig.core.io.WritingMode;
import com.electronwill.nightconfig.toml.TomlFormat;
import com.electronwill.nightconfig.toml.TomlParser;
import com.electronwill.nightconfig.toml.TomlWriter;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashMap;

import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.fml.config.ConfigTracker;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.loading.FMLPaths;

/** Moves the old single config/village_recruits-common.toml into the split files (existing ones kept), then renames it .migrated. */
public final class VRConfigMigration {

    /** The old single file, in the config folder. */
    private static final String OLD_FILE = "village_recruits-common.toml";
    private static final String MIGRATED_SUFFIX = ".migrated";
    /** The split files' folder, in the config folder. */
    private static final String FOLDER = "village_recruits/";

    private VRConfigMigration() {
    }

    public static void runOnce() {
        Path configDir = FMLPaths.CONFIGDIR.get();
        Path old = configDir.resolve(OLD_FILE);
        if (!Files.isRegularFile(old)) {
            return;
        }
        try {
            CommentedConfig oldConfig = new TomlParser().parse(old, FileNotFoundAction.THROW_ERROR);
            int moved = 0;
            // The split files, as VillageRecruitsMod registered them.
            for (ModConfig c : ConfigTracker.INSTANCE.fileMap().values()) {
                if (c.getFileName().startsWith(FOLDER)) {
                    moved += migrate(oldConfig, c.getSpec(), configDir.resolve(c.getFileName()));
                }
            }
            Files.move(old, old.resolveSibling(OLD_FILE + MIGRATED_SUFFIX), StandardCopyOption.REPLACE_EXISTING);
            System.out.println("[VillageRecruits] Migrated " + moved + " settings from " + OLD_FILE
                    + " into config/" + FOLDER);
        } catch (IOException | ParsingException e) {
            // Left in place: the next start tries again.
            System.out.println("[VillageRecruits] Could not migrate " + old + ": " + e.getMessage());
        }
    }

    /** Writes the old values of the keys {@code spec} holds into {@code file}; returns how many. */
    private static int migrate(UnmodifiableConfig old, ForgeConfigSpec spec, Path file) throws IOException {
        if (Files.exists(file)) {
            return 0;
        }
        CommentedConfig out = TomlFormat.newConfig(LinkedHashMap::new);
        int count = copyKeys(old, spec.getValues(), out);
        if (count > 0) {
            Files.createDirectories(file.getParent());
            new TomlWriter().write(out, file, WritingMode.REPLACE);
        }
        return count;
    }

    /** Copies each value found in {@code old} at the path of a spec value. */
    private static int copyKeys(UnmodifiableConfig old, UnmodifiableConfig specValues, CommentedConfig out) {
        int count = 0;
        for (Object v : specValues.valueMap().values()) {
            if (v instanceof UnmodifiableConfig section) {
                count += copyKeys(old, section, out);
            } else if (v instanceof ForgeConfigSpec.ConfigValue<?> value) {
                Object found = valueAt(old, value);
                if (found != null && !(found instanceof UnmodifiableConfig)) {
                    out.set(value.getPath(), found);
                    count++;
                }
            }
        }
        return count;
    }

    private static Object valueAt(UnmodifiableConfig old, ForgeConfigSpec.ConfigValue<?> value) {
        try {
            return old.get(value.getPath());
        } catch (ClassCastException e) {
            return null; // a plain value where a section should be
        }
    }
}
