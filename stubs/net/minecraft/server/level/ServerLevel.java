// Stand-in for Minecraft: only what Village Recruits calls.
package net.minecraft.server.level;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.LongArrayTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.scores.Scoreboard;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.ForgeEventFactory;
import net.minecraftforge.event.level.ChunkEvent;
import net.minecraftforge.registries.ForgeRegistries;

/** Flat-terrain level: chunks near a player or ticket stay loaded (block entities tick in the inner ring), others go to chunks/c.X.Z.dat. */
public class ServerLevel extends Level implements ServerLevelAccessor {

    /**
     * Fixed in this stub, whereas Minecraft reads the view distance from server.properties, where
     * it defaults to 10 chunks.
     */
    public static final int VIEW_DISTANCE = 6;
    private static final int MONSTER_CAP = 20;

    /** doMobSpawning: monsters spawn around players every 10 seconds (the console server turns it on). */
    public boolean mobSpawning;
    /**
     * Also fixed here, whereas Minecraft's simulation distance is a server setting that defaults
     * to 10 chunks.
     */
    public static final int SIMULATION_DISTANCE = 5;

    private final MinecraftServer server;
    private final Path dir;
    private final DimensionDataStorage dataStorage;
    private final ServerChunkCache chunkSource = new ServerChunkCache(this);
    private final Set<Long> dirty = new HashSet<>();
    private final Map<Long, Integer> tickets = new LinkedHashMap<>();
    private final long seed;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, Path dir, long seed) {
        super(dimension, seed);
        this.server = server;
        this.seed = seed;
        this.dir = dir;
        this.dataStorage = new DimensionDataStorage(dir.resolve("data"));
    }

    @Override
    public MinecraftServer m_7654_() {
        return server;
    }

    @Override
    public Scoreboard m_6188_() {
        return server.getScoreboard();
    }

    /** getSeed */
    public long m_7328_() {
        return seed;
    }

    /** getStructureManager: the server's structure templates. */
    public net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager m_215082_() {
        return server.getStructureManager();
    }

    /** getDataStorage */
    public DimensionDataStorage m_8895_() {
        return dataStorage;
    }

    /** getChunkSource */
    public ServerChunkCache m_7726_() {
        return chunkSource;
    }

    /** getEntity by UUID */
    public Entity m_8791_(UUID id) {
        return entityByUUID(id);
    }

    /** isPositionEntityTicking: entities tick in every loaded chunk. */
    public boolean m_143340_(BlockPos pos) {
        // Any loaded position counts as entity-ticking in this stub, whereas Minecraft only ticks
        // entities in chunks within entity-ticking range of a player or ticket.
        return m_46749_(pos);
    }

    @Override
    public List<ServerPlayer> m_6907_() {
        List<ServerPlayer> out = new ArrayList<>();
        for (ServerPlayer p : server.m_6846_().m_11314_()) {
            if (p.m_9236_() == this) {
                out.add(p);
            }
        }
        return out;
    }

    /** One natural spawn on the column's surface: PositionCheck, finalizeSpawn, join; the mob, or null if refused. */
    public <T extends Mob> T spawnNaturally(EntityType<T> type, int x, int z) {
        T mob = type.m_20615_(this);
        mob.m_7678_(x + 0.5, m_6924_(Heightmap.Types.MOTION_BLOCKING, x, z), z + 0.5, 0, 0);
        if (!ForgeEventFactory.checkSpawnPosition(mob, this, MobSpawnType.NATURAL)) {
            return null;
        }
        ForgeEventFactory.onFinalizeSpawn(mob, this, m_6436_(mob.m_20183_()), MobSpawnType.NATURAL, null, null);
        return m_7967_(mob) ? mob : null;
    }

    public void setGameTime(long time) {
        this.gameTime = time;
    }

    // ---- chunk lifecycle ----

    void addTicket(ChunkPos center, int radius) {
        // One radius is kept per centre chunk, the larger of any added, and the ticket type and
        // value are ignored, whereas Minecraft keeps each ticket separately by type, level and
        // value.
        tickets.merge(key(center.f_45578_, center.f_45579_), radius, Math::max);
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                m_6325_(center.f_45578_ + dx, center.f_45579_ + dz);
            }
        }
    }

    void removeTicket(ChunkPos center, int radius) {
        // Map.remove with a value drops the entry only when the stored radius equals this one, so
        // removing a smaller ticket after a larger one at the same centre leaves the larger in
        // place.
        tickets.remove(key(center.f_45578_, center.f_45579_), radius);
    }

    private Path chunkFile(int cx, int cz) {
        // One file per chunk here, whereas Minecraft stores 32 by 32 chunks in each region file
        // and keeps entities in separate entity region files.
        return dir.resolve("chunks").resolve("c." + cx + "." + cz + ".dat");
    }

    @Override
    public void markChunkDirty(BlockPos pos) {
        dirty.add(key(pos.m_123341_() >> 4, pos.m_123343_() >> 4));
    }

    @Override
    protected LevelChunk loadChunk(int cx, int cz) {
        LevelChunk chunk = new LevelChunk(this, new ChunkPos(cx, cz));
        chunks.put(key(cx, cz), chunk);
        List<Entity> loaded = new ArrayList<>();
        Path file = chunkFile(cx, cz);
        if (Files.exists(file)) {
            try {
                readChunk(chunk, NbtIo.readCompressed(file), loaded);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        MinecraftForge.EVENT_BUS.post(new ChunkEvent.Load(chunk, this));
        for (Entity e : loaded) {
            e.clearRemoval();
            m_7967_(e);
        }
        return chunk;
    }

    private void readChunk(LevelChunk chunk, CompoundTag tag, List<Entity> entitiesOut) {
        ListTag sections = tag.m_128437_("Sections", Tag.TAG_COMPOUND);
        for (int i = 0; i < sections.size(); i++) {
            CompoundTag st = sections.m_128728_(i);
            LevelChunkSection section = chunk.m_183278_(st.m_128451_("Index"));
            ListTag palette = st.m_128437_("Palette", Tag.TAG_COMPOUND);
            BlockState[] states = new BlockState[palette.size()];
            for (int p = 0; p < states.length; p++) {
                states[p] = BlockState.fromTag(palette.m_128728_(p));
            }
            long[] data = st.m_128467_("Data");
            for (int idx = 0; idx < data.length; idx++) {
                section.set(idx & 15, idx >> 8, (idx >> 4) & 15, states[(int) data[idx]]);
            }
        }
        ListTag bes = tag.m_128437_("BlockEntities", Tag.TAG_COMPOUND);
        for (int i = 0; i < bes.size(); i++) {
            CompoundTag bt = bes.m_128728_(i);
            BlockPos pos = new BlockPos(bt.m_128451_("x"), bt.m_128451_("y"), bt.m_128451_("z"));
            BlockEntityType<?> type = ForgeRegistries.BLOCK_ENTITY_TYPES.getValue(new ResourceLocation(bt.m_128461_("id")));
            if (type != null) {
                BlockEntity be = type.create(pos, chunk.m_8055_(pos));
                be.setLevel(this);
                be.m_142466_(bt);
                chunk.m_62954_().put(pos, be);
            }
        }
        ListTag ents = tag.m_128437_("Entities", Tag.TAG_COMPOUND);
        for (int i = 0; i < ents.size(); i++) {
            Entity e = Entity.loadEntity(ents.m_128728_(i), this);
            if (e != null) {
                entitiesOut.add(e);
            }
        }
    }

    private void writeChunk(LevelChunk chunk, List<Entity> inChunk) {
        CompoundTag tag = new CompoundTag();
        ListTag sections = new ListTag();
        LevelChunkSection[] all = chunk.sections();
        for (int i = 0; i < all.length; i++) {
            if (!all[i].isModified()) {
                continue;
            }
            List<BlockState> palette = new ArrayList<>(all[i].palette());
            long[] data = new long[4096];
            for (int idx = 0; idx < 4096; idx++) {
                data[idx] = palette.indexOf(all[i].m_62982_(idx & 15, idx >> 8, (idx >> 4) & 15));
            }
            ListTag pal = new ListTag();
            for (BlockState s : palette) {
                pal.add(s.toTag());
            }
            CompoundTag st = new CompoundTag();
            st.m_128405_("Index", i);
            st.m_128365_("Palette", pal);
            st.m_128365_("Data", new LongArrayTag(data));
            sections.add(st);
        }
        tag.m_128365_("Sections", sections);
        ListTag bes = new ListTag();
        for (BlockEntity be : chunk.m_62954_().values()) {
            bes.add(be.saveWithId());
        }
        tag.m_128365_("BlockEntities", bes);
        ListTag ents = new ListTag();
        for (Entity e : inChunk) {
            ents.add(e.save(new CompoundTag()));
        }
        tag.m_128365_("Entities", ents);
        try {
            Files.createDirectories(dir.resolve("chunks"));
            NbtIo.writeCompressed(tag, chunkFile(chunk.m_7697_().f_45578_, chunk.m_7697_().f_45579_));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private List<Entity> entitiesIn(long chunkKey) {
        List<Entity> out = new ArrayList<>();
        for (Entity e : entities.values()) {
            BlockPos p = e.m_20183_();
            if (!(e instanceof ServerPlayer) && key(p.m_123341_() >> 4, p.m_123343_() >> 4) == chunkKey) {
                out.add(e);
            }
        }
        return out;
    }

    @Override
    protected boolean isBlockTicking(ChunkPos cp) {
        return required(cp.f_45578_, cp.f_45579_, SIMULATION_DISTANCE);
    }

    private boolean required(int cx, int cz, int playerRange) {
        for (ServerPlayer p : m_6907_()) {
            BlockPos b = p.m_20183_();
            if (Math.abs((b.m_123341_() >> 4) - cx) <= playerRange && Math.abs((b.m_123343_() >> 4) - cz) <= playerRange) {
                return true;
            }
        }
        for (Map.Entry<Long, Integer> t : tickets.entrySet()) {
            int tx = (int) (t.getKey() >> 32), tz = (int) (long) t.getKey();
            if (Math.abs(tx - cx) <= t.getValue() && Math.abs(tz - cz) <= t.getValue()) {
                return true;
            }
        }
        return false;
    }

    /** Loads the chunks around players; saves and unloads chunks nobody needs (with their entities). */
    public void updateLoadedChunks() {
        for (ServerPlayer p : m_6907_()) {
            BlockPos b = p.m_20183_();
            for (int dx = -VIEW_DISTANCE; dx <= VIEW_DISTANCE; dx++) {
                for (int dz = -VIEW_DISTANCE; dz <= VIEW_DISTANCE; dz++) {
                    m_6325_((b.m_123341_() >> 4) + dx, (b.m_123343_() >> 4) + dz);
                }
            }
        }
        for (LevelChunk chunk : new ArrayList<>(chunks.values())) {
            ChunkPos cp = chunk.m_7697_();
            if (!required(cp.f_45578_, cp.f_45579_, VIEW_DISTANCE)) {
                unloadChunk(chunk);
            }
        }
    }

    private void unloadChunk(LevelChunk chunk) {
        for (Entity e : saveChunk(chunk)) {
            e.m_142687_(Entity.RemovalReason.UNLOADED_TO_CHUNK);
        }
        chunks.remove(key(chunk.m_7697_().f_45578_, chunk.m_7697_().f_45579_));
    }

    /** Writes the chunk if it changed, holds entities or was saved before; returns its entities. */
    private List<Entity> saveChunk(LevelChunk chunk) {
        long k = key(chunk.m_7697_().f_45578_, chunk.m_7697_().f_45579_);
        List<Entity> inChunk = entitiesIn(k);
        if (dirty.remove(k) || !inChunk.isEmpty() || Files.exists(chunkFile(chunk.m_7697_().f_45578_, chunk.m_7697_().f_45579_))) {
            writeChunk(chunk, inChunk);
        }
        return inChunk;
    }

    @Override
    public void tickLevel() {
        super.tickLevel();
        if (m_46467_() % 20 == 0) {
            updateLoadedChunks();
        }
        // Spawning here is much narrower than in Minecraft: only creepers, tried once per player
        // every 200 ticks at 24 to 63 blocks away in a random direction (24 + nextInt(40)), and
        // skipped once the whole level holds 20 monsters, whereas Minecraft tries several monster
        // kinds every tick against a cap of 70 scaled by the loaded chunks.
        if (mobSpawning && m_46467_() % 200 == 0 && m_45976_(net.minecraft.world.entity.monster.Monster.class,
                new net.minecraft.world.phys.AABB(-3e7, -64, -3e7, 3e7, 320, 3e7)).size() < MONSTER_CAP) {
            for (ServerPlayer p : m_6907_()) {
                double angle = f_46441_.m_188500_() * 2 * Math.PI;
                int distance = 24 + f_46441_.m_188503_(40);
                spawnNaturally(EntityType.CREEPER, p.m_146903_() + (int) (Math.cos(angle) * distance), p.m_146907_() + (int) (Math.sin(angle) * distance));
            }
        }
    }

    /** Saves every loaded chunk that changed or holds entities, and the saved data. */
    public void save() {
        for (LevelChunk chunk : chunks.values()) {
            saveChunk(chunk);
        }
        dataStorage.save();
    }
}
