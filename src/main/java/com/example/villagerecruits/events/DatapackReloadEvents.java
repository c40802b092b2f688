package com.example.villagerecruits.events;

import com.example.villagerecruits.world.BuiltinDatapacks;
import com.mojang.logging.LogUtils;

import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import org.slf4j.Logger;

/**
 * On overworld load, reports (log and joining operators) each built-in datapack that BuiltinDatapacks
 * could not offer because its pack.mcmeta does not load; missing folders are ModIntegrityCheck's.
 */
public class DatapackReloadEvents extends OperatorNotice {

    private static final Logger LOG = LogUtils.getLogger();

    private List<String> broken = List.of();

    @SubscribeEvent
    public void onLevelLoad(LevelEvent.Load event) {
        if (!(event.getLevel() instanceof ServerLevel level) || level.m_46472_() != Level.f_46428_) return;
        broken = BuiltinDatapacks.UNREADABLE.stream()
                .map(t -> "Built-in datapack '" + t + "' has no valid pack.mcmeta and is not offered.").toList();
        broken.forEach(LOG::warn);
    }

    @Override
    protected List<String> lines(ServerPlayer player) {
        return broken;
    }
}
