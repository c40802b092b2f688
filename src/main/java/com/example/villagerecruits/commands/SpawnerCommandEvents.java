package com.example.villagerecruits.commands;

import com.example.villagerecruits.blocks.TowerSpawnerBlockEntity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.CommandEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/** Tower spawners placed by /setblock or /fill count as placed on purpose: the filled boxes are marked manual before the next tick. */
public class SpawnerCommandEvents {

    private static final String SPAWNER = "village_recruits:tower_spawner";
    /** The most blocks one /fill may change. */
    private static final long MAX_BLOCKS = 32768;

    private record Box(ServerLevel level, BlockPos min, BlockPos max) {}

    private final List<Box> pending = new ArrayList<>();

    @SubscribeEvent
    public void onCommand(CommandEvent event) {
        String[] a = event.getCommand().trim().split("\\s+");
        for (int i = 0; i < a.length; i++) { // also after "execute ... run"
            String verb = a[i].startsWith("minecraft:") ? a[i].substring(10) : a[i];
            int corners = verb.equals("setblock") ? 1 : verb.equals("fill") ? 2 : 0;
            int block = i + corners * 3 + 1; // the block argument, with any [state] or {nbt} cut off
            if (corners == 0 || block >= a.length || !a[block].replaceFirst("[\\[{].*", "").equals(SPAWNER)) continue;
            Vec3 at = event.getSource().m_81371_();
            try {
                BlockPos p = corner(a, i + 1, at);
                BlockPos q = corners == 2 ? corner(a, i + 4, at) : p;
                BlockPos min = new BlockPos(Math.min(p.m_123341_(), q.m_123341_()),
                        Math.min(p.m_123342_(), q.m_123342_()), Math.min(p.m_123343_(), q.m_123343_()));
                BlockPos max = new BlockPos(Math.max(p.m_123341_(), q.m_123341_()),
                        Math.max(p.m_123342_(), q.m_123342_()), Math.max(p.m_123343_(), q.m_123343_()));
                long volume = (long) (max.m_123341_() - min.m_123341_() + 1) * (max.m_123342_() - min.m_123342_() + 1)
                        * (max.m_123343_() - min.m_123343_() + 1);
                if (volume <= MAX_BLOCKS) pending.add(new Box(event.getSource().m_81372_(), min, max));
            } catch (NumberFormatException e) {
                // local (^) or malformed coordinates: the command itself will fail or place elsewhere
            }
            return;
        }
    }

    /** Before the levels tick, so a command-placed spawner never runs as a natural one. */
    @SubscribeEvent
    public void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.START || pending.isEmpty()) return;
        for (Box b : pending) {
            for (int x = b.min.m_123341_(); x <= b.max.m_123341_(); x++) {
                for (int z = b.min.m_123343_(); z <= b.max.m_123343_(); z++) {
                    if (!b.level.m_7232_(x >> 4, z >> 4)) continue;
                    for (int y = b.min.m_123342_(); y <= b.max.m_123342_(); y++) {
                        TowerSpawnerBlockEntity.markManualPlacement(b.level, new BlockPos(x, y, z));
                    }
                }
            }
        }
        pending.clear();
    }

    /** Three coordinates from a[i]: absolute, or relative to the source with ~. */
    private static BlockPos corner(String[] a, int i, Vec3 at) {
        return new BlockPos(coord(a[i], at.f_82479_), coord(a[i + 1], at.f_82480_), coord(a[i + 2], at.f_82481_));
    }

    private static int coord(String s, double base) {
        if (!s.startsWith("~")) return (int) Math.floor(Double.parseDouble(s));
        return (int) Math.floor(base + (s.length() > 1 ? Double.parseDouble(s.substring(1)) : 0));
    }
}
