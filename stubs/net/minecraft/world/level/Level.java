// Stand-in for Minecraft: only what Village Recruits calls.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.FireBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.entity.LevelEntityGetter;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.scores.Scoreboard;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;

/** A world: loaded chunks holding blocks and block entities, the entities in it, game time and a random source. */
public abstract class Level implements LevelAccessor {

    private static final ResourceLocation DIMENSION = new ResourceLocation("minecraft", "dimension");
    /** OVERWORLD */
    public static final ResourceKey<Level> f_46428_ = ResourceKey.create(DIMENSION, new ResourceLocation("minecraft", "overworld"));
    /** NETHER */
    public static final ResourceKey<Level> f_46429_ = ResourceKey.create(DIMENSION, new ResourceLocation("minecraft", "the_nether"));
    /** END */
    public static final ResourceKey<Level> f_46430_ = ResourceKey.create(DIMENSION, new ResourceLocation("minecraft", "the_end"));

    /** random */
    public final RandomSource f_46441_;
    private final ResourceKey<Level> dimension;
    protected final Map<Long, LevelChunk> chunks = new LinkedHashMap<>();
    protected final Map<UUID, Entity> entities = new LinkedHashMap<>();
    protected long gameTime;
    /** Burning fire blocks and their age in seconds. */
    protected final Map<BlockPos, Integer> fires = new LinkedHashMap<>();

    protected Level(ResourceKey<Level> dimension, long seed) {
        this.dimension = dimension;
        this.f_46441_ = RandomSource.create(seed);
    }

    // ---- identity, time ----

    /** dimension */
    public ResourceKey<Level> m_46472_() {
        return dimension;
    }

    /** getGameTime */
    public long m_46467_() {
        return gameTime;
    }

    @Override
    public boolean m_5776_() {
        // Always false here, so each level acts as a server one; Minecraft's client levels answer
        // true.
        return false;
    }

    /** getServer */
    public abstract MinecraftServer m_7654_();

    /** getScoreboard */
    public abstract Scoreboard m_6188_();

    @Override
    public RandomSource m_213780_() {
        return f_46441_;
    }

    @Override
    public DifficultyInstance m_6436_(BlockPos pos) {
        // A default instance in this stub, whereas Minecraft's depends on world difficulty, time
        // of day, moon phase and the chunk's inhabited time.
        return new DifficultyInstance();
    }

    @Override
    public int m_141937_() {
        // Fixed overworld bounds for every dimension here; in Minecraft the nether and end span y
        // 0 to 256.
        return -64;
    }

    @Override
    public int getHeight() {
        return 384;
    }

    // ---- chunks and blocks ----

    protected static long key(int cx, int cz) {
        return ((long) cx << 32) ^ (cz & 0xffffffffL);
    }

    /** Loads (or generates) a chunk that is not loaded yet. */
    protected abstract LevelChunk loadChunk(int cx, int cz);

    /** Marks the chunk holding a position as changed, so it is saved. */
    public abstract void markChunkDirty(BlockPos pos);

    /** getChunk: the chunk, loading it if needed. */
    public LevelChunk m_6325_(int cx, int cz) {
        LevelChunk c = chunks.get(key(cx, cz));
        return c != null ? c : loadChunk(cx, cz);
    }

    public LevelChunk getChunkAt(BlockPos pos) {
        return m_6325_(pos.m_123341_() >> 4, pos.m_123343_() >> 4);
    }

    @Override
    public boolean m_7232_(int cx, int cz) {
        return chunks.containsKey(key(cx, cz));
    }

    /** isLoaded */
    public boolean m_46749_(BlockPos pos) {
        return m_7232_(pos.m_123341_() >> 4, pos.m_123343_() >> 4);
    }

    @Override
    public BlockState m_8055_(BlockPos pos) {
        return getChunkAt(pos).m_8055_(pos);
    }

    @Override
    public BlockEntity m_7702_(BlockPos pos) {
        return getChunkAt(pos).m_7702_(pos);
    }

    /** setBlock: stores the state, replaces the block entity when the block changes. */
    @Override
    public boolean m_7731_(BlockPos pos, BlockState state, int flags) {
        // The flags are ignored here: no neighbour updates, place or remove callbacks, lighting or
        // client sync, which Minecraft drives from them.
        if (pos.m_123342_() < m_141937_() || pos.m_123342_() >= m_151558_()) {
            return false;
        }
        LevelChunk chunk = getChunkAt(pos);
        BlockState old = chunk.m_8055_(pos);
        if (old.equals(state)) {
            return false;
        }
        BlockPos at = pos.m_7949_();
        chunk.setBlockState(at, state);
        if (state.m_60734_() == FIRE) fires.putIfAbsent(at, 0); else fires.remove(at);
        if (old.m_60734_() != state.m_60734_()) {
            chunk.m_62954_().remove(at);
            if (state.m_60734_() instanceof EntityBlock eb) {
                BlockEntity be = eb.m_142194_(at, state);
                if (be != null) {
                    be.setLevel(this);
                    chunk.m_62954_().put(at, be);
                }
            }
        }
        markChunkDirty(at);
        return true;
    }

    /** removeBlock */
    @Override
    public boolean m_7471_(BlockPos pos, boolean isMoving) {
        // Always leaves air and ignores isMoving here; Minecraft's removeBlock puts back the block
        // form of any fluid at the position.
        return m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
    }

    @Override
    public Holder<Biome> m_204166_(BlockPos pos) {
        // Every position is plains here, not the biome Minecraft would generate.
        return Holder.of(Biome.PLAINS);
    }

    @Override
    public int m_6924_(Heightmap.Types type, int x, int z) {
        return m_6325_(x >> 4, z >> 4).height(type, x, z);
    }

    // ---- entities ----

    /** addFreshEntity: posts EntityJoinLevelEvent; a cancelled event or spawn keeps it out. */
    @Override
    public boolean m_7967_(Entity entity) {
        if (entity.m_213877_() || entities.containsKey(entity.m_20148_())
                || (entity instanceof Mob mob && mob.isSpawnCancelled())) {
            return false;
        }
        entity.setLevel(this);
        if (MinecraftForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, this))) {
            return false;
        }
        getChunkAt(entity.m_20183_());
        entities.put(entity.m_20148_(), entity);
        entity.setAddedToWorld(true);
        return true;
    }

    /** Takes a removed entity out of the level and posts EntityLeaveLevelEvent. */
    public void removeEntity(Entity entity) {
        if (entities.remove(entity.m_20148_()) != null) {
            entity.setAddedToWorld(false);
            MinecraftForge.EVENT_BUS.post(new EntityLeaveLevelEvent(entity, this));
        }
    }

    /** getEntities */
    public LevelEntityGetter<Entity> m_142646_() {
        return () -> new ArrayList<>(entities.values());
    }

    /** getEntity: the loaded entity with this network id, or null. */
    public Entity m_6815_(int id) {
        for (Entity e : entities.values()) {
            if (e.m_19879_() == id) return e;
        }
        return null;
    }

    public Entity entityByUUID(UUID id) {
        return entities.get(id);
    }

    @Override
    public <T extends Entity> List<T> m_6443_(Class<T> type, AABB box, Predicate<? super T> filter) {
        List<T> out = new ArrayList<>();
        for (Entity e : entities.values()) {
            if (type.isInstance(e) && !e.m_213877_() && intersects(box, e.m_20191_()) && filter.test(type.cast(e))) {
                out.add(type.cast(e));
            }
        }
        return out;
    }

    private static boolean intersects(AABB a, AABB b) {
        return a.minX < b.maxX && a.maxX > b.minX && a.minY < b.maxY && a.maxY > b.minY && a.minZ < b.maxZ && a.maxZ > b.minZ;
    }

    // ---- ticking ----

    /** One game tick: time, fire (each second), entities in loaded chunks, block entity tickers in block-ticking chunks. */
    public void tickLevel() {
        gameTime++;
        if (gameTime % 20 == 0 && !fires.isEmpty()) {
            tickFires();
        }
        for (Entity e : new ArrayList<>(entities.values())) {
            if (!e.m_213877_() && m_46749_(e.m_20183_())) {
                e.m_8119_();
            }
        }
        for (LevelChunk chunk : new ArrayList<>(chunks.values())) {
            if (!isBlockTicking(chunk.m_7697_())) continue;
            for (BlockEntity be : new ArrayList<>(chunk.m_62954_().values())) {
                tickBlockEntity(be);
            }
        }
    }

    /** Whether block entities in this loaded chunk tick. */
    protected boolean isBlockTicking(ChunkPos cp) {
        return true;
    }

    // ---- fire ----

    private static final FireBlock FIRE = (FireBlock) Blocks.byId("fire");
    /**
     * Flammability is judged from the block's id in this stub; Minecraft's fire uses per-block
     * ignite and burn odds.
     */
    private static final java.util.regex.Pattern FLAMMABLE = java.util.regex.Pattern.compile(".*(planks|_log|_wood|leaves"
            + "|wool|carpet|_bed|bookshelf|hay_block)|(oak|spruce|birch|jungle|acacia|dark_oak|mangrove|cherry|bamboo)_.*");

    /** Each second: fires light flammable neighbours (FireBlock.tryCatchFire); out after 8 s, or 3 s without fuel. */
    private void tickFires() {
        for (Map.Entry<BlockPos, Integer> e : new ArrayList<>(fires.entrySet())) {
            BlockPos p = e.getKey();
            if (!m_46749_(p) || !m_8055_(p).m_60713_(FIRE)) {
                fires.remove(p);
                continue;
            }
            boolean fuel = false;
            for (Direction d : Direction.values()) {
                BlockPos q = p.m_121945_(d);
                BlockState st = m_46749_(q) ? m_8055_(q) : null;
                Block b = st == null ? null : st.m_60734_();
                if (b == null || b.id() == null || !FLAMMABLE.matcher(b.id().m_135815_()).matches()) continue;
                fuel = true;
                FIRE.tryCatchFire(this, q, 300, f_46441_, e.getValue(), d.m_122424_());
            }
            int age = e.getValue() + 1;
            // Fire ages one step a second and goes out at fixed ages here, ignoring the doFireTick
            // rule; Minecraft's fire ticks every 30 to 39 ticks and burns out by chance.
            if (age >= 8 || (!fuel && age >= 3)) m_7471_(p, false);
            else fires.put(p, age);
        }
    }

    private <T extends BlockEntity> void tickBlockEntity(T be) {
        BlockState state = be.getBlockState();
        if (state.m_60734_() instanceof EntityBlock eb && m_7702_(be.getBlockPos()) == be) {
            @SuppressWarnings("unchecked")
            BlockEntityTicker<T> ticker = eb.m_142354_(this, state,
                    (net.minecraft.world.level.block.entity.BlockEntityType<T>) be.getType());
            if (ticker != null) {
                ticker.m_155252_(this, be.getBlockPos(), state, be);
            }
        }
    }
}
