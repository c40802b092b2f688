// Stand-in for Recruits: only what Village Recruits calls.
package com.talhanation.recruits.entities;

import java.util.*;

import com.talhanation.recruits.CommandEvents;
import com.talhanation.recruits.config.RecruitsServerConfig;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.*;
import net.minecraft.world.entity.*;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.phys.Vec3;

/** A recruit: owner, group, orders, an inventory (slots 0-5 reserved, equipment first), a hire cost; hired by a right-click while
 *  unowned. It hits its target when in reach (once a second); that is all the combat there is. */
public abstract class AbstractRecruitEntity extends PathfinderMob {

    private static final double REACH_SQR = 9.0;
    private int attackCooldown;
    private UUID owner;
    private boolean owned;
    private UUID group;
    private int followState;
    private boolean shouldRest;
    private boolean shouldMovePos;
    private boolean shouldHoldPos;
    private BlockPos movePos;
    private Vec3 holdPos;
    private int cost;
    private final SimpleContainer inventory = new SimpleContainer(24) {
        @Override
        public ItemStack m_8020_(int slot) { return slot < EquipmentSlot.values().length ? m_6844_(EquipmentSlot.values()[slot]) : super.m_8020_(slot); }

        @Override
        public void m_6836_(int slot, ItemStack stack) {
            if (slot < EquipmentSlot.values().length) {
                m_8061_(EquipmentSlot.values()[slot], stack);
            } else {
                super.m_6836_(slot, stack);
            }
        }
    };

    protected AbstractRecruitEntity(EntityType<? extends AbstractRecruitEntity> type, Level level) {
        super(type, level);
        this.cost = RecruitsServerConfig.costOf(type);
    }

    @Override
    protected void registerGoals() { f_21345_.m_25352_(10, new OrderGoal()); }

    /** Prepares a new recruit before it joins the level: full health (subclasses add equipment). */
    public void initSpawn() { setHealth(getMaxHealth()); }

    @Override
    public SpawnGroupData m_6518_(ServerLevelAccessor level, DifficultyInstance difficulty, MobSpawnType reason,
            SpawnGroupData spawnData, CompoundTag tag) {
        initSpawn();
        return super.m_6518_(level, difficulty, reason, spawnData, tag);
    }

    /** Melee damage of one hit. */
    public float getAttackDamage() { return 3; }

    /** Squared distance within which it hits its target. */
    public double getAttackReachSqr() { return REACH_SQR; }

    /** isBlocking: a shield is up while it closes in on a living target beyond its reach, down to strike or with none. */
    @Override
    public boolean m_21254_() {
        LivingEntity target = m_5448_();
        return holdsShield() && target != null && target.m_6084_() && m_20280_(target) > getAttackReachSqr();
    }

    /** Hits the target unless the once-a-second cooldown runs; true when it hit. */
    public boolean performAttack(LivingEntity target) {
        if (attackCooldown > 0 || !target.m_6084_()) {
            return false;
        }
        attackCooldown = 20;
        return attack(target, getAttackDamage());
    }

    /** Whether it counts as a soldier that holds or takes a claim. */
    public boolean canHoldClaim() { return true; }

    @Override
    protected void aiStep() {
        super.aiStep();
        if (attackCooldown > 0) {
            attackCooldown--;
        }
        LivingEntity target = m_5448_();
        if (target != null && m_20280_(target) <= getAttackReachSqr()) {
            performAttack(target);
        }
    }

    /** An unowned recruit is hired by the player who right-clicks it. */
    @Override
    public InteractionResult interact(Player player, InteractionHand hand) {
        if (owned || hand != InteractionHand.MAIN_HAND) {
            return InteractionResult.PASS;
        }
        return CommandEvents.handleRecruiting(player, null, this, true) ? InteractionResult.SUCCESS : InteractionResult.FAIL;
    }

    // ---- owner, group, cost ----

    public boolean getIsOwned() { return owned; }
    public void setIsOwned(boolean owned) { this.owned = owned; }
    public UUID getOwnerUUID() { return owner; }
    public void setOwnerUUID(Optional<UUID> owner) { this.owner = owner.orElse(null); }

    /** The owner when online, else null. */
    public Player getOwner() { return owner == null ? null : m_9236_().m_7654_().m_6846_().m_11259_(owner); }
    public Optional<UUID> getGroupUUID() { return Optional.ofNullable(group); }
    public void setGroupUUID(UUID group) { this.group = group; }
    public int getCost() { return cost; }
    public void setCost(int cost) { this.cost = cost; }
    public SimpleContainer getInventory() { return inventory; }

    // ---- orders ----

    /** 1 = follow the owner; other states (6 = wander) give no movement order. */
    public void setFollowState(int state) { this.followState = state; }
    public boolean getShouldFollow() { return followState == 1; }
    public boolean isFollowing() { return getShouldFollow() && getOwner() != null; }
    public boolean getShouldRest() { return shouldRest; }
    public void setShouldRest(boolean rest) { this.shouldRest = rest; }
    public boolean getShouldMovePos() { return shouldMovePos; }
    public void setShouldMovePos(boolean move) { this.shouldMovePos = move; }
    public BlockPos getMovePos() { return movePos; }
    public void setMovePos(BlockPos pos) { this.movePos = pos; }
    public boolean getShouldHoldPos() { return shouldHoldPos; }
    public void setShouldHoldPos(boolean hold) { this.shouldHoldPos = hold; }
    public Vec3 getHoldPos() { return holdPos; }
    public void setHoldPos(Vec3 pos) { this.holdPos = pos; }
    public void clearHoldPos() { this.holdPos = null; }

    /** Walks to the ordered place: the move position, else the hold position, else the owner it follows. */
    private final class OrderGoal extends Goal {

        OrderGoal() { m_7021_(EnumSet.of(Goal.Flag.MOVE)); }

        private Vec3 destination() {
            if (shouldRest) {
                return null;
            }
            if (shouldMovePos && movePos != null) {
                return Vec3.m_82512_(movePos);
            }
            if (shouldHoldPos && holdPos != null) {
                return holdPos;
            }
            Player p = getShouldFollow() ? getOwner() : null;
            return p == null ? null : p.m_20182_();
        }

        @Override
        public boolean m_8036_() {
            Vec3 d = destination();
            return d != null && m_20275_(d.f_82479_, d.f_82480_, d.f_82481_) > 4;
        }

        @Override
        public void m_8037_() {
            Vec3 d = destination();
            if (d != null && (m_21573_().m_26571_() || f_19797_ % 20 == 0)) {
                m_21573_().m_26519_(d.f_82479_, d.f_82480_, d.f_82481_, 1.0);
            }
        }

        @Override
        public void m_8041_() { m_21573_().m_26573_(); }
    }

    // ---- death and saving ----

    /** The inventory's storage slots drop too. */
    @Override
    protected void collectDrops(List<ItemEntity> drops) {
        for (int i = 6; i < inventory.m_6643_(); i++) {
            if (!inventory.m_8020_(i).m_41619_()) {
                drops.add(new ItemEntity(m_9236_(), m_20185_(), m_20186_() + 0.5, m_20189_(), inventory.m_8020_(i)));
                inventory.m_6836_(i, ItemStack.f_41583_);
            }
        }
    }

    @Override
    protected void saveExtra(CompoundTag tag) {
        super.saveExtra(tag);
        if (owner != null) {
            tag.m_128362_("Owner", owner);
        }
        if (group != null) {
            tag.m_128362_("Group", group);
        }
        tag.m_128379_("Owned", owned);
        tag.m_128405_("FollowState", followState);
        tag.m_128405_("Cost", cost);
        tag.m_128379_("ShouldRest", shouldRest);
        tag.m_128379_("ShouldMovePos", shouldMovePos);
        tag.m_128379_("ShouldHoldPos", shouldHoldPos);
        if (movePos != null) {
            tag.m_128356_("MovePos", movePos.m_121878_());
        }
        if (holdPos != null) {
            tag.m_128388_("HoldPos", new long[] {Double.doubleToLongBits(holdPos.f_82479_),
                    Double.doubleToLongBits(holdPos.f_82480_), Double.doubleToLongBits(holdPos.f_82481_)});
        }
        tag.m_128365_("Inventory", inventory.save());
    }

    @Override
    protected void loadExtra(CompoundTag tag) {
        super.loadExtra(tag);
        owner = tag.m_128403_("Owner") ? tag.m_128342_("Owner") : null;
        group = tag.m_128403_("Group") ? tag.m_128342_("Group") : null;
        owned = tag.m_128471_("Owned");
        followState = tag.m_128451_("FollowState");
        cost = tag.m_128451_("Cost");
        shouldRest = tag.m_128471_("ShouldRest");
        shouldMovePos = tag.m_128471_("ShouldMovePos");
        shouldHoldPos = tag.m_128471_("ShouldHoldPos");
        movePos = tag.m_128441_("MovePos") ? BlockPos.m_122022_(tag.m_128454_("MovePos")) : null;
        long[] h = tag.m_128467_("HoldPos");
        holdPos = h.length == 3 ? new Vec3(Double.longBitsToDouble(h[0]), Double.longBitsToDouble(h[1]),
                Double.longBitsToDouble(h[2])) : null;
        inventory.load(tag.m_128437_("Inventory", 10));
    }
}
