// Stand-in for Recruits: only what Village Recruits calls.
package com.talhanation.recruits;

import com.talhanation.recruits.init.ModBlocks;
import com.talhanation.recruits.init.ModEntityTypes;
import com.talhanation.recruits.world.*;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

/** The Recruits mod, loaded by the server as Forge loads it: registers its entity types and block, runs the managers. */
@Mod("recruits")
public class Main {

    public Main(FMLJavaModLoadingContext context) {
        ModEntityTypes.ENTITY_TYPES.register(context.getModEventBus());
        ModBlocks.BLOCKS.register(context.getModEventBus());
        MinecraftForge.EVENT_BUS.register(this);
    }

    /** The overworld's saved data becomes the live faction, diplomacy, claim and group managers, before anyone else looks. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public void onLevelLoad(LevelEvent.Load event) {
        if (!(event.getLevel() instanceof ServerLevel level) || level.m_46472_() != Level.f_46428_) {
            return;
        }
        DimensionDataStorage data = level.m_8895_();
        FactionEvents.recruitsFactionManager = data.m_164861_(t -> RecruitsFactionManager.load(t, level),
                () -> new RecruitsFactionManager(level), "recruits_factions");
        FactionEvents.recruitsDiplomacyManager = data.m_164861_(RecruitsDiplomacyManager::load, RecruitsDiplomacyManager::new,
                "recruits_diplomacy");
        ClaimEvents.recruitsClaimManager = new RecruitsClaimManager(level);
        RecruitEvents.recruitsGroupsManager = RecruitsGroupsSaveData.get(level);
    }

    @SubscribeEvent
    public void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase == TickEvent.Phase.END && ClaimEvents.recruitsClaimManager != null) {
            ClaimEvents.recruitsClaimManager.tick();
        }
    }

    @SubscribeEvent
    public void onRegisterCommands(RegisterCommandsEvent event) { CommandEvents.register(event.getDispatcher()); }

    /** After everyone else: the managers go with the server. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public void onServerStopped(ServerStoppedEvent event) {
        FactionEvents.recruitsFactionManager = null;
        FactionEvents.recruitsDiplomacyManager = null;
        ClaimEvents.recruitsClaimManager = null;
        RecruitEvents.recruitsGroupsManager = null;
    }
}
