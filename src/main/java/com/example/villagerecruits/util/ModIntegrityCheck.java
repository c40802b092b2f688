package com.example.villagerecruits.util;

import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import net.minecraftforge.fml.ModList;
import net.minecraftforge.forgespi.language.IModFileInfo;
import org.slf4j.Logger;

/** Once at mod construction: checks the Recruits/Workers mods and bundled resources; problems are logged and kept for ModIntegrityStatusMessage. */
public final class ModIntegrityCheck {

    private static final Logger LOG = LogUtils.getLogger();
    /** Mod ids this add-on needs, with their names. */
    private static final String[][] MODS = {{"recruits", "Recruits"}, {"workers", "Workers"}};
    /** Bundled resources the mod reads, relative to the mod file. */
    private static final String[] RESOURCES = {
            "datapacks/vr_replace_villages/pack.mcmeta",
            "datapacks/vr_replace_villages/data/minecraft/worldgen/template_pool/village",
            "datapacks/vr_no_natural_villages/pack.mcmeta",
            "datapacks/vr_no_natural_villages/data/minecraft/worldgen/structure_set/villages.json"};
    private static final String TEMPLATES = "data/village_recruits/structures";

    private static List<String> problems = List.of();

    private ModIntegrityCheck() {
    }

    public static void runOnce() {
        List<String> found = new ArrayList<>();
        for (String[] m : MODS) {
            if (!ModList.get().isLoaded(m[0])) found.add("the " + m[1] + " mod (" + m[0] + ") is not loaded.");
        }
        IModFileInfo mod = ModList.get().getModFileById("village_recruits");
        if (mod == null) {
            found.add("the mod file of village_recruits was not found.");
        } else {
            for (String r : RESOURCES) {
                if (mod.getFile().findResource(r) == null) found.add("bundled resource " + r + " is missing.");
            }
            if (!hasTemplate(mod.getFile().findResource(TEMPLATES))) {
                found.add("no tower template (.nbt) under " + TEMPLATES + ".");
            }
        }
        found.forEach(p -> LOG.warn("[VillageRecruits] Integrity: {}", p));
        problems = List.copyOf(found);
    }

    /** What the check found; empty when all is well or the check has not run. */
    public static List<String> problems() {
        return problems;
    }

    private static boolean hasTemplate(Path dir) {
        if (dir == null) return false;
        try (Stream<Path> files = Files.walk(dir)) {
            return files.anyMatch(f -> f.toString().endsWith(".nbt"));
        } catch (IOException e) {
            return false;
        }
    }
}
