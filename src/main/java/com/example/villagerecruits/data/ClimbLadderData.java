package com.example.villagerecruits.data;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.saveddata.SavedData;

/** Ladders left by climbing recruits, one store per dimension; each is removed after its lifetime. */
public class ClimbLadderData extends SavedData {

    public static final String DATA_NAME = "village_climb_ladders";

    /** packed ladder position -> game time it expires */
    private final Map<Long, Long> ladders = new HashMap<>();

    public static ClimbLadderData get(ServerLevel level) {
        return level.m_8895_().m_164861_(ClimbLadderData::load, ClimbLadderData::new, DATA_NAME);
    }

    /** Tracks a ladder until the given game time; a reused ladder keeps the later expiry. */
    public void track(BlockPos pos, long expiryGameTime) {
        ladders.merge(pos.m_121878_(), expiryGameTime, Math::max);
        m_77762_();
    }

    /** Clears expired ladders in loaded chunks; those in unloaded chunks wait until they load. */
    public void sweep(ServerLevel level) {
        long now = level.m_46467_();
        boolean changed = false;
        for (Iterator<Map.Entry<Long, Long>> it = ladders.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<Long, Long> e = it.next();
            BlockPos pos = BlockPos.m_122022_(e.getKey());
            if (e.getValue() > now || !level.m_46749_(pos)) continue;
            if (level.m_8055_(pos).m_60713_(Blocks.f_50155_)) level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
            it.remove();
            changed = true;
        }
        if (changed) m_77762_();
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        long[] flat = new long[ladders.size() * 2];
        int i = 0;
        for (Map.Entry<Long, Long> e : ladders.entrySet()) {
            flat[i++] = e.getKey();
            flat[i++] = e.getValue();
        }
        tag.m_128388_("Ladders", flat);
        return tag;
    }

    public static ClimbLadderData load(CompoundTag tag) {
        ClimbLadderData d = new ClimbLadderData();
        long[] flat = tag.m_128467_("Ladders");
        for (int i = 0; i + 1 < flat.length; i += 2) d.ladders.put(flat[i], flat[i + 1]);
        return d;
    }
}
