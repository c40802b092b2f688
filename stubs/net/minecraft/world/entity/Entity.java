// Stand-in for Minecraft: only what Village Recruits calls.
package net.minecraft.world.entity;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.commands.CommandSource;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NumericTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LadderBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.scores.Team;
import net.minecraftforge.registries.ForgeRegistries;

/** Something in a level: position, rotation, movement, tags and Forge's persistent data. */
public abstract class Entity implements CommandSource {

    /**
     * Holds an entity's identity, position, yaw, movement, tags and Forge data, and runs a
     * simplified tick: m_8119_ counts the tick and calls applyMovement, which moves, drops or
     * lands the entity by reading the level's block states. save and load share one CompoundTag
     * layout, and subclasses add their own fields through saveExtra and loadExtra.
     */
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);

    /** Why an entity left its level. */
    public enum RemovalReason {
        KILLED, DISCARDED, UNLOADED_TO_CHUNK, UNLOADED_WITH_PLAYER
    }

    private final EntityType<?> type;
    private Level level;
    private UUID uuid;
    private final int id = NEXT_ID.getAndIncrement();
    private double x;
    private double y;
    private double z;
    private float yRot;
    private Vec3 deltaMovement = new Vec3(0, 0, 0);
    private boolean onGround;
    private RemovalReason removalReason;
    private boolean addedToWorld;
    private CompoundTag persistentData = new CompoundTag();
    private final Set<String> tags = new LinkedHashSet<>();
    private Component customName;

    /** tickCount */
    public int f_19797_;
    /** yRotO */
    public float f_19859_;
    /** fallDistance */
    public float f_19789_;
    /** hasImpulse */
    public boolean f_19812_;

    protected Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        RandomSource r = level.f_46441_;
        this.uuid = new UUID(r.m_188505_(), r.m_188505_());
    }

    // ---- identity ----

    /** getType */
    public EntityType<?> m_6095_() {
        return type;
    }

    /** getUUID */
    public UUID m_20148_() {
        return uuid;
    }

    public void setUUID(UUID uuid) {
        this.uuid = uuid;
    }

    /** getId */
    public int m_19879_() {
        return id;
    }

    /** level */
    public Level m_9236_() {
        return level;
    }

    public void setLevel(Level level) {
        this.level = level;
    }

    /** getRandom */
    public RandomSource m_217043_() {
        return level.f_46441_;
    }

    /** Forge: data that survives saving with the entity. */
    public CompoundTag getPersistentData() {
        return persistentData;
    }

    /** Forge: the entity is in its level's entity list. */
    public boolean isAddedToWorld() {
        return addedToWorld;
    }

    public void setAddedToWorld(boolean added) {
        this.addedToWorld = added;
    }

    /** addTag */
    public boolean m_20049_(String tag) {
        return tags.add(tag);
    }

    /** getTags */
    public Set<String> m_19880_() {
        return tags;
    }

    /** getTeam: the scoreboard team of the entity's scoreboard name. */
    public Team m_5647_() {
        return level.m_6188_().m_83500_(m_6302_());
    }

    /** getScoreboardName */
    public String m_6302_() {
        return uuid.toString();
    }

    /** setCustomName */
    public void m_6593_(Component name) {
        this.customName = name;
    }

    /** getName */
    public Component m_7755_() {
        if (customName != null) {
            return customName;
        }
        ResourceLocation key = ForgeRegistries.ENTITY_TYPES.getKey(type);
        return Component.m_237113_(key == null ? getClass().getSimpleName() : key.m_135815_());
    }

    /** getDisplayName */
    public Component m_5446_() {
        return m_7755_();
    }

    /** hasPermissions: plain entities have operator level 0. */
    public boolean m_20310_(int level) {
        return getPermissionLevel() >= level;
    }

    protected int getPermissionLevel() {
        return 0;
    }

    /** sendSystemMessage: entities other than players ignore chat. */
    @Override
    public void m_213846_(Component message) {
    }

    /** A player's right-click on this entity; nothing happens by default. */
    public net.minecraft.world.InteractionResult interact(net.minecraft.world.entity.player.Player player,
            net.minecraft.world.InteractionHand hand) {
        return net.minecraft.world.InteractionResult.PASS;
    }

    /** isSpectator */
    public boolean m_5833_() {
        return false;
    }

    /** isPassenger */
    public boolean m_20159_() {
        // This always returns false in this stub, unlike Minecraft, where an entity can ride or
        // carry other entities.
        return false;
    }

    /** isVehicle */
    public boolean m_20160_() {
        return false;
    }

    // ---- position ----

    /** getX */
    public double m_20185_() {
        return x;
    }

    /** getY */
    public double m_20186_() {
        return y;
    }

    /** getZ */
    public double m_20189_() {
        return z;
    }

    /** getBlockX */
    public int m_146903_() {
        return (int) Math.floor(x);
    }

    /** getBlockZ */
    public int m_146907_() {
        return (int) Math.floor(z);
    }

    /** position */
    public Vec3 m_20182_() {
        return new Vec3(x, y, z);
    }

    /** blockPosition */
    public BlockPos m_20183_() {
        return BlockPos.m_274561_(x, y, z);
    }

    /** setPos */
    public void m_6034_(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** moveTo with yaw and pitch */
    public void m_7678_(double x, double y, double z, float yRot, float xRot) {
        // The pitch argument is ignored in this stub, while Minecraft also stores it.
        m_6034_(x, y, z);
        this.yRot = yRot;
        this.f_19859_ = yRot;
    }

    /** teleportTo */
    public void m_6021_(double x, double y, double z) {
        m_6034_(x, y, z);
        f_19789_ = 0;
    }

    /** getYRot */
    public float m_146908_() {
        return yRot;
    }

    /** setYRot */
    public void m_146922_(float yRot) {
        this.yRot = yRot;
    }

    /** setDeltaMovement */
    public void m_20334_(double dx, double dy, double dz) {
        this.deltaMovement = new Vec3(dx, dy, dz);
    }

    /** onGround */
    public boolean m_20096_() {
        return onGround;
    }

    /** distanceToSqr to a point */
    public double m_20275_(double px, double py, double pz) {
        double dx = x - px, dy = y - py, dz = z - pz;
        return dx * dx + dy * dy + dz * dz;
    }

    /** distanceToSqr to an entity */
    public double m_20280_(Entity other) {
        return m_20275_(other.x, other.y, other.z);
    }

    /** getBoundingBox */
    public AABB m_20191_() {
        double w = type.width() / 2;
        return new AABB(x - w, y, z - w, x + w, y + type.height(), z + w);
    }

    /** getEyeHeight */
    public float m_20192_() {
        return (float) (type.height() * 0.85);
    }

    /** getEyeY */
    public double m_20188_() {
        return y + m_20192_();
    }

    /** isInWater */
    public boolean m_20069_() {
        // This stub checks only the block at the feet position, unlike Minecraft, which tests for
        // water fluid touching the bounding box.
        return level.m_8055_(m_20183_()).m_60713_(Blocks.f_49990_);
    }

    /** isInLava */
    public boolean m_20077_() {
        return level.m_8055_(m_20183_()).m_60713_(Blocks.f_49991_);
    }

    /** True when the entity's feet are inside a block that stops movement. */
    public boolean isInsideBlock() {
        BlockState feet = level.m_8055_(m_20183_());
        return feet.blocksMotion() && !(feet.m_60734_() instanceof LadderBlock);
    }

    // ---- lifecycle ----

    /** isRemoved */
    public boolean m_213877_() {
        return removalReason != null;
    }

    /** getRemovalReason */
    public RemovalReason m_146911_() {
        return removalReason;
    }

    /** isAlive */
    public boolean m_6084_() {
        return !m_213877_();
    }

    /** remove: takes the entity out of its level for the given reason. */
    public void m_142687_(RemovalReason reason) {
        if (removalReason != null) {
            return;
        }
        removalReason = reason;
        level.removeEntity(this);
    }

    /** Lets an unloaded entity come back when its chunk loads again. */
    public void clearRemoval() {
        removalReason = null;
    }

    /** discard */
    public void m_146870_() {
        m_142687_(RemovalReason.DISCARDED);
    }

    /** kill */
    public void m_6074_() {
        m_142687_(RemovalReason.KILLED);
    }

    /** tick: movement, gravity and the age counter. */
    public void m_8119_() {
        f_19797_++;
        f_19859_ = yRot;
        applyMovement();
    }

    /** Applies the delta movement and gravity: one block a tick down to the first floor. */
    protected void applyMovement() {
        if (deltaMovement.f_82479_ != 0 || deltaMovement.f_82480_ != 0 || deltaMovement.f_82481_ != 0) {
            double nx = x + deltaMovement.f_82479_, nz = z + deltaMovement.f_82481_;
            if (!level.m_8055_(BlockPos.m_274561_(nx, y, nz)).blocksMotion()) {
                x = nx;
                z = nz;
            }
            // Negative vertical movement is dropped here, and falls go one block per tick.
            // Minecraft instead uses full collision and gravity that speeds up the fall.
            y = Math.max(y + deltaMovement.f_82480_, y);
            deltaMovement = new Vec3(deltaMovement.f_82479_ * 0.5, 0, deltaMovement.f_82481_ * 0.5);
            if (Math.abs(deltaMovement.f_82479_) + Math.abs(deltaMovement.f_82481_) < 0.01) {
                deltaMovement = new Vec3(0, 0, 0);
            }
        }
        BlockState feet = level.m_8055_(m_20183_());
        if (isInsideBlock() || !feet.m_60819_().m_76178_() || feet.m_60734_() instanceof LadderBlock) {
            onGround = false;
            return;
        }
        BlockPos below = BlockPos.m_274561_(x, y - 0.01, z);
        if (level.m_8055_(below).blocksMotion() && y - Math.floor(y) < 0.01) {
            y = Math.floor(y);
            landed();
            return;
        }
        double target = y - 1.0;
        BlockPos at = BlockPos.m_274561_(x, target, z);
        if (level.m_8055_(at).blocksMotion()) {
            target = at.m_123342_() + 1;
        }
        if (target < level.m_141937_() - 64) {
            m_146870_();
            return;
        }
        f_19789_ += (float) (y - target);
        y = target;
        onGround = false;
    }

    /** Called when the entity reaches the ground. */
    protected void landed() {
        onGround = true;
        f_19789_ = 0;
    }

    // ---- saving ----

    /** Writes the entity with its type id. */
    public CompoundTag save(CompoundTag tag) {
        ResourceLocation key = ForgeRegistries.ENTITY_TYPES.getKey(type);
        tag.m_128359_("id", key == null ? "" : key.toString());
        tag.m_128362_("UUID", uuid);
        ListTag pos = new ListTag();
        pos.add(new DoubleTag(x));
        pos.add(new DoubleTag(y));
        pos.add(new DoubleTag(z));
        // Yaw is written as a fourth Pos entry and velocity is not saved, unlike Minecraft, which
        // writes Pos as three doubles with separate Rotation and Motion lists.
        pos.add(new DoubleTag(yRot));
        tag.m_128365_("Pos", pos);
        tag.m_128405_("Age", f_19797_);
        tag.m_128365_("ForgeData", persistentData.copy());
        ListTag tagList = new ListTag();
        for (String t : tags) {
            tagList.add(new StringTag(t));
        }
        tag.m_128365_("Tags", tagList);
        if (customName != null) {
            // The name is stored as plain text here, while Minecraft stores it as a JSON text
            // component.
            tag.m_128359_("CustomName", customName.getString());
        }
        saveExtra(tag);
        return tag;
    }

    /** Reads what save wrote. */
    public void load(CompoundTag tag) {
        uuid = tag.m_128342_("UUID");
        ListTag pos = tag.m_128437_("Pos", Tag.TAG_DOUBLE);
        m_7678_(num(pos, 0), num(pos, 1), num(pos, 2), (float) num(pos, 3), 0);
        f_19797_ = tag.m_128451_("Age");
        persistentData = tag.m_128469_("ForgeData").copy();
        tags.clear();
        ListTag tagList = tag.m_128437_("Tags", Tag.TAG_STRING);
        for (int i = 0; i < tagList.size(); i++) {
            tags.add(((StringTag) tagList.get(i)).getAsString());
        }
        if (tag.m_128441_("CustomName")) {
            customName = Component.m_237113_(tag.m_128461_("CustomName"));
        }
        loadExtra(tag);
    }

    private static double num(ListTag list, int i) {
        return i < list.size() ? ((NumericTag) list.get(i)).getAsNumber().doubleValue() : 0;
    }

    /** Subclass state to save. */
    protected void saveExtra(CompoundTag tag) {
    }

    /** Subclass state to load. */
    protected void loadExtra(CompoundTag tag) {
    }

    /** Creates an entity from what save wrote, or null for an unknown type. */
    public static Entity loadEntity(CompoundTag tag, Level level) {
        EntityType<?> type = ForgeRegistries.ENTITY_TYPES.getValue(new ResourceLocation(tag.m_128461_("id")));
        Entity e = type == null ? null : type.m_20615_(level);
        if (e != null) {
            e.load(tag);
        }
        return e;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + id + " " + String.format("%.1f %.1f %.1f", x, y, z) + "]";
    }
}
