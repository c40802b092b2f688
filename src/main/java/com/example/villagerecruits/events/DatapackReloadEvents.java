package com.example.villagerecruits.events;

import com.mojang.logging.LogUtils;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.PathPackResources;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.repository.PackSource;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.forgespi.language.IModFileInfo;
import org.slf4j.Logger;

/**
 * On overworld load, re-reads the built-in datapacks as BuiltinDatapacks offers them and reports (log and
 * joining operators) each whose pack.mcmeta does not load; missing folders are ModIntegrityCheck's.
 */
public class DatapackReloadEvents extends OperatorNotice {

    private static final Logger LOG = LogUtils.getLogger();
    /** Folder and title of each built-in pack, as BuiltinDatapacks registers them. */
    private static final String[][] PACKS = {
            {"datapacks/vr_replace_villages", "VR: Replace All Villages"},
            {"datapacks/vr_no_natural_villages", "VR: No Natural Villages"}};

    private List<String> broken = List.of();

    @SubscribeEvent
    public void onLevelLoad(LevelEvent.Load event) {
        if (!(event.getLevel() instanceof ServerLevel level) || level.m_46472_() != Level.f_46428_) return;
        IModFileInfo mod = ModList.get().getModFileById("village_recruits");
        List<String> found = new ArrayList<>();
        for (String[] p : PACKS) {
            Path root = mod == null ? null : mod.getFile().findResource(p[0]);
            if (root != null && Pack.m_245429_("village_recruits:check", Component.m_237113_(p[1]), false,
                    s -> new PathPackResources(s, root, true), PackType.SERVER_DATA, Pack.Position.TOP,
                    PackSource.m_247176_(UnaryOperator.identity(), false)) == null) {
                found.add("Built-in datapack '" + p[1] + "' has no valid pack.mcmeta and is not offered.");
            }
        }
        found.forEach(LOG::warn);
        broken = found;
    }

    @Override
    protected List<String> lines(ServerPlayer player) {
        return broken;
    }
}
