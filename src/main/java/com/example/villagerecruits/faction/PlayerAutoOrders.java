package com.example.villagerecruits.faction;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Standing orders of player villages, set by the faction leader through the village leader: attack
 * enemies on its own, found new villages on its own. Off by default; per centre (chunk column, so any
 * Y of the same centre matches), saved with the overworld.
 */
public final class PlayerAutoOrders {

    private static final String DATA_NAME = "village_auto_orders";

    private PlayerAutoOrders() {}

    public static boolean isAttackEnabled(ServerLevel level, BlockPos center) {
        return center != null && data(level).attack.contains(VillageFaction.centerKey(center));
    }

    public static boolean isExpandEnabled(ServerLevel level, BlockPos center) {
        return center != null && data(level).expand.contains(VillageFaction.centerKey(center));
    }

    public static void setAttack(ServerLevel level, BlockPos center, boolean on) {
        set(level, center, on, true);
    }

    public static void setExpand(ServerLevel level, BlockPos center, boolean on) {
        set(level, center, on, false);
    }

    private static void set(ServerLevel level, BlockPos center, boolean on, boolean attack) {
        if (center == null) return;
        Data d = data(level);
        Set<Long> orders = attack ? d.attack : d.expand;
        long key = VillageFaction.centerKey(center);
        if (on ? orders.add(key) : orders.remove(key)) d.m_77762_();
    }

    private static Data data(ServerLevel level) {
        return level.m_7654_().m_129783_().m_8895_().m_164861_(Data::load, Data::new, DATA_NAME);
    }

    /** The centre keys with each order on. */
    private static final class Data extends SavedData {
        final Set<Long> attack = new HashSet<>();
        final Set<Long> expand = new HashSet<>();

        @Override
        public CompoundTag m_7176_(CompoundTag tag) {
            tag.m_128388_("Attack", attack.stream().mapToLong(Long::longValue).toArray());
            tag.m_128388_("Expand", expand.stream().mapToLong(Long::longValue).toArray());
            return tag;
        }

        static Data load(CompoundTag tag) {
            Data d = new Data();
            for (long k : tag.m_128467_("Attack")) d.attack.add(k);
            for (long k : tag.m_128467_("Expand")) d.expand.add(k);
            return d;
        }
    }
}
