/*
 * Bootstraps the mod when Forge loads it. The constructor runs the integrity check and attaches
 * the block, item and block-entity registers and the built-in datapack handler to the mod event
 * bus. It then registers five COMMON config files, runs config migration and sets up networking.
 * Finally it puts gameplay handler instances on the global Forge bus. The mod object is also
 * registered there, so its two handlers run later: one clears faction state after the server
 * stops, and the other adds every command each time Forge asks for command registration.
 */
package com.example.villagerecruits;

import com.example.villagerecruits.claim.PlayerLoginEvacuation;
import com.example.villagerecruits.commands.ClimbTestCommand;
import com.example.villagerecruits.commands.DebugBuildCommand;
import com.example.villagerecruits.commands.DebugCombatCommand;
import com.example.villagerecruits.commands.DebugGroupTpCommand;
import com.example.villagerecruits.commands.DebugRecruitCommand;
import com.example.villagerecruits.commands.ForceAttackCommand;
import com.example.villagerecruits.commands.ForceExpansionCommand;
import com.example.villagerecruits.commands.ForceRebellionCommand;
import com.example.villagerecruits.commands.GivePointsCommand;
import com.example.villagerecruits.commands.JoinAssaultCommand;
import com.example.villagerecruits.commands.JoinDefenseCommand;
import com.example.villagerecruits.commands.SpawnerCommandEvents;
import com.example.villagerecruits.commands.SquadDebugCommand;
import com.example.villagerecruits.commands.VRBoostCommand;
import com.example.villagerecruits.commands.VRBuildConsentCommand;
import com.example.villagerecruits.commands.VRBuildFastCommand;
import com.example.villagerecruits.commands.VRBuildTurboCommand;
import com.example.villagerecruits.commands.VRCentersCommand;
import com.example.villagerecruits.commands.VRTestCommand;
import com.example.villagerecruits.commands.VRVerifyCheckCommand;
import com.example.villagerecruits.commands.VillageCenterCommand;
import com.example.villagerecruits.commands.VillageEconomyCommand;
import com.example.villagerecruits.commands.VillageEvolutionCommand;
import com.example.villagerecruits.commands.VillageLeaderCommand;
import com.example.villagerecruits.commands.VillageStatusCommand;
import com.example.villagerecruits.commands.VillagerStatusCommand;
import com.example.villagerecruits.commands.VrCommand;
import com.example.villagerecruits.commands.VrFactionCommand;
import com.example.villagerecruits.commands.VrFixAnimalCapCommand;
import com.example.villagerecruits.commands.VrFixExpansionDistCommand;
import com.example.villagerecruits.commands.VrProfilerCommand;
import com.example.villagerecruits.commands.VrPurgeGhostsCommand;
import com.example.villagerecruits.commands.VrSetStorageCommand;
import com.example.villagerecruits.commands.VrSpawnProtectCommand;
import com.example.villagerecruits.commands.VrSpecialCommand;
import com.example.villagerecruits.commands.VrStockCommand;
import com.example.villagerecruits.commands.VrStructureCommand;
import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.config.VRConfigMigration;
import com.example.villagerecruits.diplomacy.EmbargoEventHandler;
import com.example.villagerecruits.diplomacy.PlayerDiplomacyInitiator;
import com.example.villagerecruits.diplomacy.WartimePeaceLock;
import com.example.villagerecruits.events.AnimalCapWarning;
import com.example.villagerecruits.events.DatapackReloadEvents;
import com.example.villagerecruits.events.DatapackVerificationWarning;
import com.example.villagerecruits.events.ExpansionDistanceWarning;
import com.example.villagerecruits.events.ExtraClassesStatusMessage;
import com.example.villagerecruits.events.ModIntegrityStatusMessage;
import com.example.villagerecruits.events.RecruitFallDamageFix;
import com.example.villagerecruits.events.RecruitVillageEvents;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.example.villagerecruits.network.VRNetwork;
import com.example.villagerecruits.util.ModIntegrityCheck;
import com.example.villagerecruits.world.BuiltinDatapacks;

import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

/**
 * Forge finds this class through the annotation and creates one instance of it. The string here
 * must match MODID, because Forge checks it against the mod id declared in the mod metadata.
 */
@Mod("village_recruits")
public class VillageRecruitsMod {

    /**
     * This is the same id as in the annotation, kept as a constant so other code can reference it
     * without repeating the literal.
     */
    public static final String MODID = "village_recruits";
    /**
     * Forge supplies the loading context, which is used here for the mod bus and for config
     * registration.
     */
    public VillageRecruitsMod(FMLJavaModLoadingContext context) {

        // One-shot integrity check; the result is reported to players on join.
        ModIntegrityCheck.runOnce();

        // The mod bus carries lifecycle and registry events, unlike MinecraftForge.EVENT_BUS,
        // which carries game events. The deferred registers and BuiltinDatapacks must listen here
        // to receive their events.
        IEventBus modBus = context.getModEventBus();

        // Each deferred register has to be attached to the mod bus during construction, because
        // its entries are created only when the registry events fire on that bus. Block entities
        // are registered here too, and their types usually refer to blocks from the first
        // register.
        ModBlocks.BLOCKS.register(modBus);
        ModItems.ITEMS.register(modBus);
        ModBlockEntities.BLOCK_ENTITIES.register(modBus);

        // Built-in datapack registration on the mod event bus.
        modBus.register(BuiltinDatapacks.class);

        // Each spec is written to its own file in a village_recruits subfolder of the config
        // directory. COMMON configs are loaded on both client and server.
        context.registerConfig(ModConfig.Type.COMMON, VRConfig.ECONOMY_SPEC,  "village_recruits/economy.toml");
        context.registerConfig(ModConfig.Type.COMMON, VRConfig.MILITARY_SPEC, "village_recruits/military.toml");
        context.registerConfig(ModConfig.Type.COMMON, VRConfig.POLITICS_SPEC, "village_recruits/politics.toml");
        context.registerConfig(ModConfig.Type.COMMON, VRConfig.BUILDING_SPEC, "village_recruits/building.toml");
        context.registerConfig(ModConfig.Type.COMMON, VRConfig.GENERAL_SPEC,  "village_recruits/general.toml");

        // Migrate older config files before the split configs are loaded.
        VRConfigMigration.runOnce();

        // Register the networking channel.
        VRNetwork.register();

        // Instances are registered here, so Forge binds their non-static @SubscribeEvent methods.
        // Each handler object lives for the whole session, and any fields it holds persist across
        // worlds.
        MinecraftForge.EVENT_BUS.register(new RecruitVillageEvents());
        MinecraftForge.EVENT_BUS.register(new SpawnerCommandEvents());
        MinecraftForge.EVENT_BUS.register(new EmbargoEventHandler());
        MinecraftForge.EVENT_BUS.register(new ExtraClassesStatusMessage());
        MinecraftForge.EVENT_BUS.register(new ModIntegrityStatusMessage());
        MinecraftForge.EVENT_BUS.register(new RecruitFallDamageFix());
        MinecraftForge.EVENT_BUS.register(new DatapackReloadEvents());
        MinecraftForge.EVENT_BUS.register(new DatapackVerificationWarning());
        MinecraftForge.EVENT_BUS.register(new ExpansionDistanceWarning());
        MinecraftForge.EVENT_BUS.register(new AnimalCapWarning());
        MinecraftForge.EVENT_BUS.register(new PlayerLoginEvacuation());
        MinecraftForge.EVENT_BUS.register(new WartimePeaceLock());
        MinecraftForge.EVENT_BUS.register(new PlayerDiplomacyInitiator());

        // Server-stop cleanup and command registration handlers below.
        MinecraftForge.EVENT_BUS.register(this);

        // This goes to standard output rather than a logger, so it appears in the console and not
        // through the game's log configuration.
        System.out.println("[VillageRecruits] Mod initialized.");

    }
/**
 * On an integrated server a single JVM can start and stop several worlds in a row. Clearing the
 * static faction data here keeps one world's factions from appearing in the next.
 */
@SubscribeEvent
public void onServerStopped(ServerStoppedEvent event) {
    VillageFactionManager.clearAll();
}
/**
 * Forge fires this event on every server start and again on datapack reload, each time with a
 * fresh dispatcher. Each register call must therefore be safe to repeat and must not depend on
 * state left from an earlier call.
 */
@SubscribeEvent
    public void onRegisterCommands(RegisterCommandsEvent event) {
        VillageCenterCommand.register(event);
        ForceAttackCommand.register(event);
        JoinAssaultCommand.register(event);
        JoinDefenseCommand.register(event);
        VillageLeaderCommand.register(event);
        ForceExpansionCommand.register(event);
        ForceRebellionCommand.register(event);
        DebugRecruitCommand.register(event);
        DebugCombatCommand.register(event);
        // This command and VillageEvolutionCommand take the dispatcher directly, while the others
        // receive the whole event. Both forms end up adding nodes to the same dispatcher.
        VRCentersCommand.register(event.getDispatcher());
        VrPurgeGhostsCommand.register(event);
        VillageEconomyCommand.register(event);
        VillageEvolutionCommand.register(event.getDispatcher());
        ClimbTestCommand.register(event);
        DebugGroupTpCommand.register(event);
        DebugBuildCommand.register(event);
        GivePointsCommand.register(event);
        VrStockCommand.register(event);
        VRTestCommand.register(event);
        VRBuildFastCommand.register(event);
        VRBuildTurboCommand.register(event);
        VRVerifyCheckCommand.register(event);
        VRBuildConsentCommand.register(event);
        VrSetStorageCommand.register(event);
        SquadDebugCommand.register(event);
        VrProfilerCommand.register(event);
        VrSpawnProtectCommand.register(event);
        VillagerStatusCommand.register(event);
        VillageStatusCommand.register(event);
        VRBoostCommand.register(event);
        VrSpecialCommand.register(event);
        VrFactionCommand.register(event);
        VrStructureCommand.register(event);
        VrFixExpansionDistCommand.register(event);
        VrFixAnimalCapCommand.register(event);
        // All registrations go into one Brigadier dispatcher. If two commands declare the same
        // literal root, their child nodes are merged under that one root.
        VrCommand.register(event);
    }

}
