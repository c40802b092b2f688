/*
 * Collects the UUIDs of soldier recruits that join a server level in an allowed village dimension,
 * kept per dimension, and on the END phase of that level's next tick hands each one still found to
 * the group sanity check. After that it runs the shared sanity pass. Both handlers are driven by
 * the Forge event bus, and reset empties every pending set.
 */
package com.example.villagerecruits.npcgroups;

import com.example.villagerecruits.faction.VillageFactionManager;
import com.talhanation.recruits.entities.AbstractRecruitEntity;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Drives village recruits' group sanity in village dimensions: joining soldiers are checked on the next
 * tick (once in the level), then the round-robin sanity pass runs every tick.
 */
@Mod.EventBusSubscriber(modid = "village_recruits")
public final class VillageRecruitGroupQueue {

    private VillageRecruitGroupQueue() {}

    private static final Map<ResourceKey<Level>, Set<UUID>> JOINED = new HashMap<>();

    @SubscribeEvent
    public static void onJoin(EntityJoinLevelEvent event) {
        if (event.getEntity() instanceof AbstractRecruitEntity r && event.getLevel() instanceof ServerLevel level
                && !VillageNPCGroupManager.isNonSoldierRecruit(r) && VillageFactionManager.isVillageDimensionAllowed(level)) {
            // The LinkedHashSet keeps join order and stores a recruit that joins twice before the
            // tick only once.
            JOINED.computeIfAbsent(level.m_46472_(), k -> new LinkedHashSet<>()).add(r.m_20148_());
        }
    }

    @SubscribeEvent
    public static void onLevelTick(TickEvent.LevelTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.level instanceof ServerLevel level)
                || !VillageFactionManager.isVillageDimensionAllowed(level)) return;
        // Removing the set takes and clears it in one step, so recruits that join while it is
        // processed go into a fresh set for the next tick.
        Set<UUID> joined = JOINED.remove(level.m_46472_());
        if (joined != null) {
            for (UUID id : joined) {
                // An id whose entity can no longer be found is dropped with the set and never
                // checked.
                if (level.m_8791_(id) instanceof AbstractRecruitEntity r) VillageRecruitGroupSanity.onRecruitTick(level, r);
            }
        }
        // Runs on every qualifying tick, whether or not anyone joined.
        VillageRecruitGroupSanity.processSanityTick(level);
    }

    public static void reset() {
        JOINED.clear();
    }
}
