// Stand-in for Minecraft: only what Village Recruits calls.
package net.minecraft.server;

import java.io.IOException;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.mojang.authlib.GameProfile;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.scores.Scoreboard;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.AddPackFindersEvent;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.fml.LogicalSide;
import net.minecraftforge.fml.ModLoader;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.network.simple.SimpleChannel;

/** The dedicated server: one overworld in a world folder, the mods, players, commands; time passes only in tickServer. */
public class MinecraftServer {

    private final Path worldDir;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList();
    private final Scoreboard scoreboard = new Scoreboard();
    private final List<Pack> dataPacks = new ArrayList<>();
    private final List<Pack> resourcePacks = new ArrayList<>();
    private final List<String> enabledPacks = new ArrayList<>();
    private Commands commands;
    private final net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager structureManager =
            new net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager();
    private PrintStream out = System.out;
    private long seed;
    private boolean running;

    public MinecraftServer(Path worldDir) {
        this.worldDir = worldDir.toAbsolutePath();
    }

    public void setOutput(PrintStream out) {
        this.out = out;
    }

    /** Creates or loads the world and loads the mods, as Forge does, then fires the server events. */
    public void start() {
        Path gameDir = worldDir.getParent();
        FMLPaths.setGameDir(gameDir);
        long time = 0;
        try {
            Files.createDirectories(worldDir);
            Path levelDat = worldDir.resolve("level.dat");
            if (Files.exists(levelDat)) {
                CompoundTag tag = NbtIo.readCompressed(levelDat);
                seed = tag.m_128454_("Seed");
                time = tag.m_128454_("Time");
                for (Tag id : tag.m_128437_("EnabledPacks", Tag.TAG_STRING)) {
                    enabledPacks.add(((StringTag) id).getAsString());
                }
            }
            Path board = worldDir.resolve("data").resolve("scoreboard.dat");
            if (Files.exists(board)) {
                scoreboard.load(NbtIo.readCompressed(board));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // Only the overworld is created here, so levels holds a single entry, whereas Minecraft
        // also creates the Nether and the End.
        ServerLevel overworld = new ServerLevel(this, Level.f_46428_, worldDir, seed);
        overworld.setGameTime(time);
        levels.put(Level.f_46428_, overworld);

        ModLoader.loadMods(gameDir);
        ModLoader.postModBusEvent(new AddPackFindersEvent(PackType.SERVER_DATA, src -> src.loadPacks(dataPacks::add)));
        ModLoader.postModBusEvent(new AddPackFindersEvent(PackType.CLIENT_RESOURCES, src -> src.loadPacks(resourcePacks::add)));
        commands = new Commands();
        MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(commands.getDispatcher()));
        MinecraftForge.EVENT_BUS.post(new LevelEvent.Load(overworld));
        running = true;
    }

    /** Logs a player in at its saved place, or at the spawn point. */
    public ServerPlayer login(String name, int permissionLevel) {
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        ServerLevel level = overworld();
        ServerPlayer player = new ServerPlayer(this, level, new GameProfile(id, name));
        player.setPermissionLevel(permissionLevel);
        Path file = worldDir.resolve("playerdata").resolve(id + ".dat");
        try {
            if (Files.exists(file)) {
                player.load(NbtIo.readCompressed(file));
            } else {
                // A player with no saved file is placed on top of column 0, 0 in this stub,
                // whereas Minecraft uses the level's shared spawn position and spreads new players
                // within the spawn radius.
                player.m_7678_(0.5, level.m_6924_(Heightmap.Types.MOTION_BLOCKING, 0, 0), 0.5, 0, 0);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        playerList.m_11314_().add(player);
        level.m_7967_(player);
        if (playerList.m_11309_() == 1) {
            SimpleChannel.localPlayer = () -> player;
        }
        level.updateLoadedChunks();
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        return player;
    }

    public void logout(ServerPlayer player) {
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        savePlayer(player);
        player.m_142687_(Entity.RemovalReason.UNLOADED_WITH_PLAYER);
        playerList.m_11314_().remove(player);
        if (SimpleChannel.localPlayer.get() == player) {
            SimpleChannel.localPlayer = () -> playerList.m_11314_().isEmpty() ? null : playerList.m_11314_().get(0);
        }
    }

    /** One server tick: ServerTickEvent and LevelTickEvent around the level tick, START then END. */
    public void tickServer() {
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.START, this));
        for (ServerLevel level : levels.values()) {
            MinecraftForge.EVENT_BUS.post(new TickEvent.LevelTickEvent(LogicalSide.SERVER, TickEvent.Phase.START, level));
            level.tickLevel();
            MinecraftForge.EVENT_BUS.post(new TickEvent.LevelTickEvent(LogicalSide.SERVER, TickEvent.Phase.END, level));
        }
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.END, this));
    }

    /** Runs a command line (without '/') as a player. */
    public int runCommand(ServerPlayer player, String line) {
        return commands.performCommand(CommandSourceStack.of(player), line);
    }

    /** Writes the world: chunks, saved data, scoreboard, players and level.dat. */
    public void saveAll() {
        try {
            for (ServerLevel level : levels.values()) {
                level.save();
            }
            Files.createDirectories(worldDir.resolve("data"));
            NbtIo.writeCompressed(scoreboard.save(), worldDir.resolve("data").resolve("scoreboard.dat"));
            for (ServerPlayer p : playerList.m_11314_()) {
                savePlayer(p);
            }
            CompoundTag tag = new CompoundTag();
            tag.m_128356_("Seed", seed);
            tag.m_128356_("Time", overworld().m_46467_());
            ListTag packs = new ListTag();
            for (String id : enabledPacks) {
                packs.add(new StringTag(id));
            }
            tag.m_128365_("EnabledPacks", packs);
            NbtIo.writeCompressed(tag, worldDir.resolve("level.dat"));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private void savePlayer(ServerPlayer p) {
        try {
            Files.createDirectories(worldDir.resolve("playerdata"));
            NbtIo.writeCompressed(p.save(new CompoundTag()), worldDir.resolve("playerdata").resolve(p.m_20148_() + ".dat"));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Saves, unloads the levels and stops. */
    public void stop() {
        if (!running) {
            return;
        }
        saveAll();
        for (ServerLevel level : levels.values()) {
            MinecraftForge.EVENT_BUS.post(new LevelEvent.Unload(level));
        }
        MinecraftForge.EVENT_BUS.post(new ServerStoppedEvent(this));
        SimpleChannel.localPlayer = () -> null;
        net.minecraft.client.Minecraft.m_91087_().m_91152_(null); // the client has left the world: its screen closes
        running = false;
    }

    /** overworld */
    public ServerLevel m_129783_() {
        return overworld();
    }

    public ServerLevel overworld() {
        return levels.get(Level.f_46428_);
    }

    /** getAllLevels */
    public Iterable<ServerLevel> m_129785_() {
        return levels.values();
    }

    /** getPlayerList */
    public PlayerList m_6846_() {
        return playerList;
    }

    public Scoreboard getScoreboard() {
        return scoreboard;
    }

    public net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager getStructureManager() {
        return structureManager;
    }

    public Commands getCommands() {
        return commands;
    }

    public List<Pack> getDataPacks() {
        return dataPacks;
    }

    /** The ids of the data packs enabled in this world (kept in level.dat). */
    public List<String> getEnabledPacks() {
        return enabledPacks;
    }

    public List<Pack> getResourcePacks() {
        return resourcePacks;
    }

    /** Prints a chat message a player received: its plain text (formatting codes dropped), then any click commands in brackets. */
    public void printChat(ServerPlayer player, Component message) {
        StringBuilder line = new StringBuilder("[" + player.m_36316_().getName() + "] "
                + message.getString().replaceAll("\u00a7.", ""));
        for (String cmd : Component.clickCommands(message)) {
            line.append(" [").append(cmd).append("]");
        }
        out.println(line);
    }
}
