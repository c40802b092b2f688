// Stand-in for Minecraft: only what Village Recruits calls.
package net.minecraft.world.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.ai.control.LookControl;
import net.minecraft.world.entity.ai.goal.GoalSelector;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.ai.sensing.Sensing;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingChangeTargetEvent;

/** A living entity with AI: goal selectors, navigation, a target. */
public abstract class Mob extends LivingEntity {

    /** goalSelector */
    public final GoalSelector f_21345_ = new GoalSelector();
    /** targetSelector */
    public final GoalSelector f_21346_ = new GoalSelector();
    private final PathNavigation navigation;
    private final LookControl lookControl;
    private final Sensing sensing;
    private LivingEntity target;
    private BlockPos restrictCenter = BlockPos.m_274561_(0, 0, 0);
    private int restrictRadius = -1;
    private boolean persistenceRequired;
    private boolean spawnCancelled;

    protected Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
        this.navigation = new PathNavigation(this, level);
        this.lookControl = new LookControl(this);
        this.sensing = new Sensing(this);
        registerGoals();
    }

    /** Where a subclass adds its goals. */
    protected void registerGoals() {
    }

    /** Walking speed in blocks per tick at speed modifier 1. */
    public double getMovementSpeed() {
        // Fixed at 0.25 in this stub, while Minecraft takes a mob's walking speed from its
        // movement-speed attribute.
        return 0.25;
    }

    /** getNavigation */
    public PathNavigation m_21573_() {
        return navigation;
    }

    /** getLookControl */
    public LookControl m_21563_() {
        return lookControl;
    }

    /** getSensing */
    public Sensing m_21574_() {
        return sensing;
    }

    /** getTarget */
    public LivingEntity m_5448_() {
        return target;
    }

    /** setTarget, after LivingChangeTargetEvent (cancelled = keeps the old target) */
    public void m_6710_(LivingEntity target) {
        LivingChangeTargetEvent event = new LivingChangeTargetEvent(this, target);
        if (!MinecraftForge.EVENT_BUS.post(event)) {
            this.target = event.getNewTarget();
        }
    }

    /** restrictTo */
    public void m_21446_(BlockPos center, int radius) {
        this.restrictCenter = center;
        this.restrictRadius = radius;
    }

    public BlockPos getRestrictCenter() {
        return restrictCenter;
    }

    public int getRestrictRadius() {
        return restrictRadius;
    }

    /** setPersistenceRequired */
    public void m_21530_() {
        this.persistenceRequired = true;
    }

    /** isPersistenceRequired */
    public boolean m_21532_() {
        return persistenceRequired;
    }

    /** Forge: a cancelled spawn is not added to the level. */
    public void setSpawnCancelled(boolean cancelled) {
        this.spawnCancelled = cancelled;
    }

    public boolean isSpawnCancelled() {
        return spawnCancelled;
    }

    /** finalizeSpawn: spawn-time setup of a subclass. */
    public SpawnGroupData m_6518_(ServerLevelAccessor level, DifficultyInstance difficulty, MobSpawnType reason,
            SpawnGroupData spawnData, CompoundTag tag) {
        // Does no setup here; Minecraft's Mob also adds a random follow-range bonus and may make
        // the mob left-handed.
        return spawnData;
    }

    /** AI: target goals, goals, navigation and looking. */
    @Override
    protected void aiStep() {
        if (target != null && (!target.m_6084_() || target.m_9236_() != m_9236_())) {
            target = null;
        }
        f_21346_.tick();
        f_21345_.tick();
        navigation.tick();
        lookControl.tick();
    }

    @Override
    protected void saveExtra(CompoundTag tag) {
        super.saveExtra(tag);
        // Only PersistenceRequired is written here; Minecraft's Mob also saves equipment, drop
        // chances, leash, left-handedness and more.
        tag.m_128379_("PersistenceRequired", persistenceRequired);
    }

    @Override
    protected void loadExtra(CompoundTag tag) {
        super.loadExtra(tag);
        persistenceRequired = tag.m_128471_("PersistenceRequired");
    }
}
