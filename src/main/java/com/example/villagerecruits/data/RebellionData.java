/*
 * Keeps, for each conquered village centre, the game time until which it may not rebel again, and
 * round-trips that map through a list of Center/Until compounds. Unlike the save classes that
 * mirror static registries, this state is the instance's own cooldownUntil map. Callers must
 * therefore reach it through get to share one copy, and only setOwner-style calls through
 * setCooldown reach m_77762_.
 */
package com.example.villagerecruits.data;

import com.example.villagerecruits.faction.VillageFaction;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/** Rebellion cooldowns: per conquered centre (chunk column), the game time it may rebel again. */
public class RebellionData extends SavedData {

    public static final String DATA_NAME = "village_rebellions";

    private final Map<Long, Long> cooldownUntil = new HashMap<>();

    public boolean isOnCooldown(BlockPos center, long gameTime) {
        // Keys go through VillageFaction.centerKey, so a lookup matches any position that key
        // treats as the same centre.
        Long until = cooldownUntil.get(VillageFaction.centerKey(center));
        // The bound is exclusive: with until 24000, game time 23999 is on cooldown and 24000 is
        // not, and a centre with no entry is never on cooldown.
        return until != null && gameTime < until;
    }

    public void setCooldown(BlockPos center, long untilGameTime) {
        // A new call replaces the previous deadline, even when the new one is earlier.
        cooldownUntil.put(VillageFaction.centerKey(center), untilGameTime);
        m_77762_();
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag list = new ListTag();
        cooldownUntil.forEach((center, until) -> {
            CompoundTag t = new CompoundTag();
            t.m_128356_("Center", center);
            t.m_128356_("Until", until);
            list.add(t);
        });
        tag.m_128365_("Cooldowns", list);
        return tag;
    }

    public static RebellionData load(CompoundTag tag) {
        RebellionData data = new RebellionData();
        ListTag list = tag.m_128437_("Cooldowns", 10);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag t = list.m_128728_(i);
            data.cooldownUntil.put(t.m_128454_("Center"), t.m_128454_("Until"));
        }
        return data;
    }

    /** Stored on the overworld. */
    public static RebellionData get(ServerLevel level) {
        return level.m_7654_().m_129783_().m_8895_().m_164861_(RebellionData::load, RebellionData::new, DATA_NAME);
    }
}
