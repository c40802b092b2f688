package com.example.villagerecruits.world;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;

import net.minecraft.network.chat.Component;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.PathPackResources;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.repository.PackSource;
import net.minecraftforge.event.AddPackFindersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.forgespi.locating.IModFile;

/**
 * Registers the mod's built-in, opt-in datapacks as "Available" entries on the
 * pack-selection screen. Each pack is a folder under {@code datapacks/} in the mod
 * file and is added with one {@code register(...)} call below.
 * <p>
 * The packs are not enabled automatically and are placed at
 * {@code Pack.Position.TOP} when selected.
 */
public final class BuiltinDatapacks {

    private BuiltinDatapacks() {
    }

    /** Pack source whose packs are not added to the selection automatically. */
    private static final PackSource OPT_IN = PackSource.m_247176_(UnaryOperator.identity(), false);

    /** Titles of the packs not offered at the last search because their pack.mcmeta does not load. */
    public static final List<String> UNREADABLE = new ArrayList<>();

    @SubscribeEvent
    public static void onAddPackFinders(AddPackFindersEvent event) {
        if (event.getPackType() != PackType.SERVER_DATA) {
            return;
        }
        UNREADABLE.clear();
        IModFile modFile = ModList.get().getModFileById("village_recruits").getFile();
        register(event, modFile, "datapacks/vr_replace_villages", "replace_villages", "VR: Replace All Villages");
        register(event, modFile, "datapacks/vr_no_natural_villages", "no_natural_villages", "VR: No Natural Villages");
    }

    private static void register(AddPackFindersEvent event, IModFile modFile,
            String path, String id, String title) {
        Path root = modFile.findResource(path);
        if (root == null) {
            return; // datapack folder missing from this build
        }
        Pack pack = Pack.m_245429_(
                "village_recruits:" + id,
                Component.m_237113_(title),
                /* required */ false,
                s -> new PathPackResources(s, root, /* isBuiltin */ true),
                PackType.SERVER_DATA,
                Pack.Position.TOP,
                OPT_IN);
        if (pack == null) {
            UNREADABLE.add(title);
            return;
        }
        event.addRepositorySource(consumer -> consumer.accept(pack));
    }
}
