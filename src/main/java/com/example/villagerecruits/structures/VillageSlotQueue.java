package com.example.villagerecruits.structures;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Slot candidates whose chunks were not loaded when laid out; offered to VillageSlots again once the centre's is. */
@Mod.EventBusSubscriber(modid = "village_recruits", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class VillageSlotQueue {

    private VillageSlotQueue() {
    }

    static final class Pending {
        /**
         * This field is not final so transferSlotsNearCenter can re-own queued candidates after a
         * conquest.
         */
        String factionId; // changes hands at conquest
        final BlockPos pos;

        Pending(String factionId, BlockPos pos) {
            this.factionId = factionId;
            this.pos = pos;
        }
    }

    /**
     * VillageSlots.offer adds to this list and transferSlotsNearCenter edits its entries.
     */
    static final List<Pending> PENDING = new ArrayList<>();

    public static void reset() {
        PENDING.clear();
    }

    /** Every second, the candidates now loaded go to VillageSlots. */
    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || PENDING.isEmpty()) return;
        ServerLevel level = event.getServer().m_129783_();
        // Only the level returned here is checked, once every 20 game ticks.
        if (level == null || level.m_46467_() % 20 != 0) return;
        List<Pending> ready = new ArrayList<>();
        // Ready candidates are gathered first and offered after removeIf. offer may queue a
        // candidate again, because it checks the whole footprint while this checks only the
        // position, and that would change PENDING during removeIf.
        PENDING.removeIf(p -> level.m_46749_(p.pos) && ready.add(p));
        for (Pending p : ready) VillageSlots.offer(level, p.factionId, p.pos);
    }
}
